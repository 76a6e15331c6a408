/*
 * Service built on BaseService whose onCreate only delegates to the superclass.
 */
package ru.melreno.app;

import delegation.BaseService;

public class DelegationService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
