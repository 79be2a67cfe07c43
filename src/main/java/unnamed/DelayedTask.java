/*
 * Calls RuntimeFlags.process for its owner on a separate thread after a 30 millisecond sleep; the
 * constructor starts that thread, so creating an instance schedules the call.
 */
package unnamed;

class DelayedTask implements Runnable {
    private final RuntimeFlags owner;

    public DelayedTask(RuntimeFlags owner) {
        this.owner = owner;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            // 单位是毫秒
        	Thread.sleep(30);
        } catch (InterruptedException e) {
            System.out.println("send msg error!!!");
        }
        RuntimeFlags.process(owner);
    }
}
