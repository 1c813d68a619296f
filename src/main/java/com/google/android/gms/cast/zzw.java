package com.google.android.gms.cast;

/**
 * Carries one boolean into the service method, for running later on another thread or queue.
 */
final class zzw implements Runnable {
    private final boolean zzcj;
    private final CastRemoteDisplayLocalService zzci;

    zzw(CastRemoteDisplayLocalService castRemoteDisplayLocalService, boolean z) {
        this.zzci = castRemoteDisplayLocalService;
        this.zzcj = z;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$4600(this.zzci, this.zzcj);
    }
}
