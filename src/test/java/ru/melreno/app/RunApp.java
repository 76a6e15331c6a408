package ru.melreno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the home screen does, under Robolectric:
 * {@code mvn -B test -Dtest=RunApp [-Dlink=https://webapp.example/path]}. Not a test: surefire's
 * default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void start() {
    // The home screen sends MAIN/LAUNCHER; a link arrives as a browser sends it, VIEW/BROWSABLE.
    String link = System.getProperty("link");
    Intent launch = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    System.out.println("Starting LauncherActivity with " + launch);
    YoWebViewActivity page = Pages.launch(launch).get();
    System.out.println("Handed off to " + page.getClass().getName() + " with " + page.getIntent());
    System.out.println("WebView loaded " + shadowOf(Pages.webView(page)).getLastLoadedUrl());
  }
}
