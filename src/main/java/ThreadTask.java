import java.util.TimerTask;

class ThreadTask extends TimerTask
{

    private Thread thread;

    public void run()
    {
        thread.run();
    }
}
