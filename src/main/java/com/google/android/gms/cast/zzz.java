package com.google.android.gms.cast;

/**
 * Holds the notification settings given at construction and passes them to the service when run.
 */
final class zzz implements Runnable {
    private final CastRemoteDisplayLocalService zzci;
    private final CastRemoteDisplayLocalService.NotificationSettings zzcm;

    zzz(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzci = castRemoteDisplayLocalService;
        this.zzcm = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$4700(this.zzci, this.zzcm);
    }
}
