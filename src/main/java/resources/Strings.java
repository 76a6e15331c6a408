package resources;

import ru.melreno.app.R;

public abstract class Strings {
    /**
     * The web app's start URL, from res/values/strings.xml.
     */
    public static final int web_app_url = R.string.web_app_url;
}
