/*
 * Makes asynchronous calls to a DXU HTTP server's getSettings and uploadSettings endpoints. Each
 * task extends HttpClient, run as an AsyncTask. doInBackground performs the request and reports
 * the elapsed time to Profiler; onPostExecute posts a message code to the shared handler and then
 * passes the raw response, or null after an IOException, to done. Constructors that take a server
 * start the task at once on the thread pool executor, while the no-argument constructor plus
 * execute uses the default executor.
 */
package com.belnozo.tap2deploy.connection;

import android.os.AsyncTask;
import android.os.Handler;

import com.belnozo.tap2deploy.util.Profiler;

import java.io.IOException;

public class DxuHttpClient
{
    /**
     * Message codes sent to msgHandler, with 0 for getSettings and 1 for uploadSettings.
     */
    private static final int GET_SETTINGS = 0;
    private static final int UPLOAD_SETTINGS = 1;

    /**
     * Static, so every instance shares it. Creating any client replaces it, and the no-argument
     * constructor clears it.
     */
    private static Handler msgHandler = null;

    public DxuHttpClient()
    {
        msgHandler = null;
    }

    public DxuHttpClient(Handler handler)
    {
        msgHandler = handler;
    }
    
    /**
     * Call dxu http server back end get settings method.
     * 
     * @param server
     *            the ip address and port number of the dxu server
     * @param valuesOnly
     *            adds the valuesOnly=true flag to the request.
     * @param includeBinaries
     *            A boolean flag to allow providing the associated binaries files with the user selected applets when
     *            generating the configuration file.
     */
    public static void getSettings(String server, boolean valuesOnly, boolean includeBinaries)
    {
        // The response is discarded, so this call is useful only for its effect on the server.
        new GetSettings(server, valuesOnly, includeBinaries)
        {
            @Override
            public void done(byte[] bytes)
            {
                // do nothing
            }
        };
    }

    /**
     * Call dxu http server back end upload settings method.
     * 
     * @param server
     *            the ip address and port number of the dxu server
     * @param settings
     *            the settings file to upload to the dxu server.
     */
    public static void uploadSettings(String server, byte[] settings)
    {

        new UploadSettings(server, settings)
        {
            @Override
            public void done(byte[] bytes)
            {
                // do nothing
            }
        };
    }

    public static boolean containsError(String response)
    {
        // Plain substring test: "<error" anywhere in the response counts, including inside longer
        // tags.
        return response.indexOf("<error") >= 0;
    }

    // performs an asynchronous call
    public static abstract class GetSettings extends HttpClient
    {

        private long time;

        public GetSettings()
        {
        }

        public GetSettings(String server, boolean valuesOnly, boolean includeBinaries)
        {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUrl(server, valuesOnly, includeBinaries));
        }

        public void execute(String server, boolean valuesOnly, boolean includeBinaries)
        {
            execute(getUrl(server, valuesOnly, includeBinaries));
        }

        public String getUrl(final String server, final boolean valuesOnly, final boolean includeBinaries)
        {
            if (valuesOnly)
            {
                return "http://" + server + "/getSettings?valuesOnly=true&includeBinaries=" + (includeBinaries ? "true" : "false");
            }
            else
            {
                return "http://" + server + "/getSettings?includeBinaries=" + (includeBinaries ? "true" : "false");
            }
        }

        @Override
        protected byte[] doInBackground(String... url)
        {
            time = System.currentTimeMillis();
            byte[] response = null;
            try
            {
                response = httpGet(url[0]);
                // Timing is reported only when the request does not throw.
                Profiler.sendCustom("getSettings", System.currentTimeMillis() - time);
            }
            catch (IOException e)
            {
                // After an IOException the response stays null, and done receives null.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            super.onPostExecute(result);
            if (msgHandler != null)
            {
                // arg1 and arg2 are always zero, so the code identifies the request and the result
                // is not included.
                msgHandler.obtainMessage(GET_SETTINGS, 0, 0).sendToTarget();
            }
            done(result);
        }

        public abstract void done(byte[] bytes);
    }

    // performs an asynchronous call
    public static abstract class UploadSettings extends HttpClient
    {

        private long time;
        private byte[] data;

        public UploadSettings()
        {
        }

        public UploadSettings(String server, byte[] data)
        {
            // Stored before the task starts so that doInBackground sends these bytes.
            this.data = data;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUrl(server));
        }

        public void execute(String server, byte[] data)
        {
            this.data = data;
            execute(getUrl(server));
        }

        public String getUrl(String server)
        {
            return "http://" + server + "/uploadSettings";
        }

        @Override
        protected byte[] doInBackground(String... url)
        {
            time = System.currentTimeMillis();
            byte[] response = null;
            try
            {
                // POSTs the bytes given at construction or through execute.
                response = httpPost(url[0], data);
                Profiler.sendCustom("uploadSettings", System.currentTimeMillis() - time);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            super.onPostExecute(result);
            if (msgHandler != null)
            {
                msgHandler.obtainMessage(UPLOAD_SETTINGS, 0, 0).sendToTarget();
            }

            done(result);
        }

        public abstract void done(byte[] bytes);
    }
}
