package com.mivorio.dev274283.app265001;

/**
 * Follows up a background delete: a deleted file is no longer cached and the item is READY again,
 * then DELETED goes out.
 */
final class DeleteCallback implements DeleteFileCallback {
    final AudioCacheService service;
    final String id;
    final String targetPath;

    DeleteCallback(AudioCacheService service, String id, String targetPath) {
        this.service = service;
        this.id = id;
        this.targetPath = targetPath;
    }

    @Override
    public final void onResult(boolean deleted) {
        if (!deleted) {
            service.broadcastErrorMessage(id, "Could not delete " + targetPath);
            return;
        }
        service.setCached(id, false);
        service.setStatus(id, CacheState.READY);
        service.broadcastDeleted(id, targetPath);
    }
}
