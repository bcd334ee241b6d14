/*
 * Tracks whether the session is operative and roaming as a small mode state machine, and polls a
 * server in the background to refresh those two flags. update seeds the mode on its first call and
 * starts a 10-second timer; later calls, and the fetch thread, feed changes through setOperative
 * and setRoaming, which move the mode only from certain states. Each tick counts toward an
 * interval read from settings, then starts a fetch thread that closes the previous one's streams
 * and scans the reply for operative and roaming markers. setVolumeMode, markPendingMode and
 * isLimited let other code step through or test the remaining modes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CoverageMonitor extends TimerTask
{

    /**
     * Declared before instance because static initializers run in order: the constructor sets mode
     * to 1, and a later declaration would reset it to 0.
     */
    private static int mode = 0;
    public static CoverageMonitor instance = new CoverageMonitor();
    private static boolean started = false;
    private static boolean operative = true;
    private static boolean roaming = false;
    private static int tickCount = 0;
    private static FetchThread fetchThread;
    public static String roamingInMessage = "Stai tornando nella copertura Vireo.";
    public static String roamingOutMessage = "Stai per uscire dalla copertura Vireo. Potrai continuare a navigare a volume, secondo il tuo " +
" piano tariffario";

    // background request whose streams can be closed from the timer
    private static abstract class FetchThread extends Thread
    {
        public abstract void closeStreams();
    }

    private CoverageMonitor()
    {
        this.setMode(1);
    }

    public static final boolean isRoaming()
    {
        return roaming;
    }

    /**
     * The first call sets the starting mode and starts the timer; later calls go through the
     * change handlers, which compare the new flags with the stored fields.
     */
    public static final void update(boolean operative, boolean roaming) {

        // The timer runs the single instance TimerTask, which can be scheduled only once, so
        // started keeps startTimer from running twice.
        if(started) {
            setOperative(operative);
            setRoaming(roaming);
        }
        else {
        CoverageMonitor.roaming = roaming;
        CoverageMonitor.operative = operative;
        if(operative) setMode(roaming ? 2 : 1);
        else setMode(7);
        startTimer();
        started = true;
        }
    }

    public static final void setOperative(boolean operative)
    {
        // flatMode is written on every call, even when the flag did not change and the mode stays.
        SessionState.flatMode = operative;
        boolean modified = operative != CoverageMonitor.operative;
        if(!modified) return;
        CoverageMonitor.operative = operative;
        if(operative)
        {
            if(7 != mode) return;
            if(roaming) setMode(2);
            else setMode(1);
            return;
        } else
        {
            setMode(7);
            return;
        }
    }

    public static final void setRoaming(boolean roaming)
    {
        boolean modified = roaming != CoverageMonitor.roaming;
        if(!modified) return;
        CoverageMonitor.roaming = roaming;

        // Roaming on moves only mode 1 to 2; roaming off moves 2 back to 1 and 3 or 4 to 6,
        // leaving other modes alone.
        if(roaming)
        {
            if(1 == mode)
                setMode(2);
            return;
        } else
        {
            if(2 == mode)
            {
                setMode(1);
                return;
            }
            if(3 == mode || 4 == mode)
                setMode(6);
            return;
        }
    }

    private static final void setMode(int newMode)
    {
        mode = newMode;
    }

    /**
     * From 5 the flag picks 3 or 4; from 4 only true moves to 3; 6 returns to 1 whatever the flag;
     * other modes are unchanged.
     */
    public static final void setVolumeMode(boolean state)
    {
        if(5 == mode)
        {
            setMode(state ? 3 : 4);
            return;
        }
        if(4 == mode)
        {
            if(state)
                setMode(3);
            return;
        }
        if(6 == mode)
            setMode(1);
    }

    private static void startTimer()
    {
        Timer timer = new Timer();
        // The first run is immediate, then every 10 seconds on the Timer's own thread.
        timer.schedule(instance, 0L, 10L * 1000);
    }

    private static final int getIntervalSeconds()
    {
        // The interval in seconds is read from settings: slot 74 while in mode 7, slot 73 otherwise.
        return mode != 7 ? Strings.getIntOption(73) : Strings.getIntOption(74);
    }

    public final void run()
    {
        tickCount++;
        // Each tick is 10 seconds, so tickCount * 10 is the elapsed time in seconds: with 73 set
        // to 600 the fetch waits 60 ticks.
        if(tickCount * 10 < getIntervalSeconds())
            return;
        // In modes 5 and 6 tickCount is not reset, so it keeps growing and the fetch starts on the
        // first tick after the mode leaves them.
        boolean shouldFetch = mode != 6 && mode != 5;
        if(!shouldFetch)
            return;
        tickCount = 0;
        // Closes the previous request's stream and connection before starting a new one, so a slow
        // request does not hold them open into the next round.
        if(fetchThread != null)
            fetchThread.closeStreams();
        fetchThread = new FetchThread()
        {

            public InputStream inputStream = null;
            public HttpConnection connection = null;

            public final void closeStreams()
            {
                try
                {
                    if(inputStream != null)
                        inputStream.close();
                    if(connection != null)
                        connection.close();
                }
                catch(Throwable throwable) { }
            }

            public final void run()
            {
                try
                {
                    String host = Strings.getOption(58);
                    String port = Strings.getOption(59);
                    String path = Strings.getOption(60);

                    String buildUrl = "http://" + host + ":" + port + path + "/register.html";
                    // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
                    connection = (HttpConnection)Connector.open(buildUrl, 3, true);
                    connection.setRequestProperty("Velvavio-User-Agent", "Webcore/J2ME-OPT");
                    connection.setRequestProperty("Velvavio-J2ME-Host", "htdocs");
                    connection.setRequestProperty("Velvavio-Device-Id", Strings.getOption(12));

                    int responseCode = connection.getResponseCode();
                    if(responseCode != 200) {
                        closeStreams(); return;
                    }

                    StringBuffer responseBuffer = new StringBuffer();
                    inputStream = connection.openInputStream();
                    int read = 0;
                    int length = (int)connection.getLength();

                    // With no declared length the body is read byte by byte to end of stream;
                    // otherwise it fills a buffer of exactly that length or stops at end of
                    // stream.
                    if(length <= 0)
                    {
                        while((read = inputStream.read()) != -1)
                            responseBuffer.append((char)read);
                    } else
                    {
                        byte buffer[] = new byte[length];
                        int offset;
                        for(offset = 0; offset != length && read != -1;)
                        {
                            read = inputStream.read(buffer, offset, length - offset);
                            if(read > 0) offset += read;
                        }

                        responseBuffer.append(new String(buffer));
                    }

                    // Upper-casing makes the marker search case-insensitive; the operative marker
                    // is applied before the roaming one, and a reply with neither marker leaves
                    // both flags as they were.
                    String response = responseBuffer.toString().toUpperCase();

                    if(response.indexOf("X-SDC-VELVAVIO-OPERATIVE-MODE: 1") >= 0) CoverageMonitor.setOperative(true);
                    else if(response.indexOf("X-SDC-VELVAVIO-OPERATIVE-MODE: 0") >= 0) CoverageMonitor.setOperative(false);
                    if(response.indexOf("X-SDC-VELVAVIO-ROAMING-FLAG: 1") >= 0) CoverageMonitor.setRoaming(true);
                    else
                    if(response.indexOf("X-SDC-VELVAVIO-ROAMING-FLAG: 0") >= 0) CoverageMonitor.setRoaming(false);

                closeStreams(); return;
                }
                catch(Exception e)
                {
                    // Exceptions end the fetch quietly after closing; Errors are closed and
                    // rethrown.
                    closeStreams();
                }
                catch(Error error)
                {
                    closeStreams();
                    throw error;
                }
            }


        };
        fetchThread.start();
    }

    public static final boolean isLimited()
    {
        if(6 == mode)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Moves mode 2 or 4 to 5, which pauses fetching, and reports whether it did.
     */
    public static final boolean markPendingMode()
    {
        boolean pending = 2 == mode || 4 == mode;
        if(pending)
            setMode(5);
        return pending;
    }
}
