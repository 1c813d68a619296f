package com.google.android.gms.cast;

/**
 * Runs after a delay and stops the service unless zzcd shows it was started meanwhile.
 */
final class zzu implements Runnable {
    private final CastRemoteDisplayLocalService zzci;

    zzu(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zzci = castRemoteDisplayLocalService;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$3900(this.zzci, "onCreate after delay. The local service been started: " + this.zzci.zzcd);
        // The log line above records zzcd before this check reads it.
        if (!this.zzci.zzcd) {
            CastRemoteDisplayLocalService.access$4200(this.zzci, "The local service has not been been started, stopping it");
            this.zzci.stopSelf();
        }
    }
}
