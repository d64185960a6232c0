/*
 * Subclasses put their work in execute. run catches every Throwable, Errors included, and passes
 * it to MessagingHelper.logError.
 */
package jp.co.privonia.sdk.messaging;

/**
 * SDK内部で実行するタスク
 * 実行中に発生した例外はスレッドを終わらせずにログに残す
 */
abstract class SafeTask implements Runnable {

    /**
     * タスクの処理
     */
    public abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            MessagingHelper.logError(e);
        }
    }
}
