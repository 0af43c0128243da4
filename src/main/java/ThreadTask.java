/*
 * Lets a Timer run a Thread's run method directly on the timer's own thread.
 */
import java.util.TimerTask;

class ThreadTask extends TimerTask
{

    private Thread thread;

    ThreadTask(Thread thread)
    {
        this.thread = thread;
    }

    public void run()
    {
        thread.run();
    }
}
