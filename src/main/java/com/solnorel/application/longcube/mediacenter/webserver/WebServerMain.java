/*
 * Starts an embedded Tomcat on its own thread, bound to the first free port from 6080. It serves
 * static files from webapp/ at the root and registers servlets under /api and /pc. Once the server
 * has started, it reports this computer's local IP and port to the cloud for each stored user
 * through WebClient. IPUpdatingTask then repeats that report on the shared timer every timeout
 * milliseconds. localIPMap keeps the last IP sent per user, so an unchanged IP is not sent again.
 */
package com.solnorel.application.longcube.mediacenter.webserver;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.datastore.user.UserStore;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile.DownloadFileStreamServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile.GetFileNameListServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile.PingServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile.SendFileNameListServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.mobile.UploadFileServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.pc.CleanAndRestartServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.pc.DownloadFileServlet;
import com.solnorel.application.longcube.mediacenter.webserver.servlet.pc.LoginServlet;
import com.solnorel.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class WebServerMain {

    /**
     * Stays 6080 until startTomcat stores the chosen port; getPort hands it to the IP updates.
     */
    private static int port = 6080;
    /**
     * Last IP sent per user id; entries are never removed, only overwritten.
     */
    private static HashMap<Long, String> localIPMap = new HashMap<Long, String>();
    public static Timer timer = new Timer();
    /**
     * Delay in milliseconds between IP checks (20000 = 20 seconds).
     */
    public static long timeout = 20000;

    public static int getPort() {
        return port;
    }

    // Probes ports upward from 6080; the first one refusing a connection is taken as free.
    public static int getAvailablePort() {
        // Example: if 6080 accepts a connection and 6081 refuses, the loop returns 6081. An
        // IOException while looking up the local IP also ends the loop, returning the current
        // candidate.
        int potentialPort = 6080;
        boolean loop = true;
        while(loop){
            try {
                Socket s = new Socket(System.getProperty("longcube.webserver.address", SystemInfo.getLocalIP()), potentialPort);
                s.close();
                potentialPort++;
            } catch (IOException ex) {
                loop=false;
            }
        }
        return potentialPort;
    }

    private static void startTomcat() throws Exception {
        Tomcat tomcat = new Tomcat();

        // Set the web files location.
        String webappDirLocation = "webapp/";
        int availablePort = getAvailablePort();
        tomcat.setPort(availablePort);
        // The setting binds the server to one address, e.g. 127.0.0.1; by default all, for the phones.
        tomcat.getConnector().setProperty("address", System.getProperty("longcube.webserver.address", "0.0.0.0"));
        // Stored before the IP is reported, so the cloud receives the port actually in use.
        port = availablePort;

        // The path is resolved against the working directory, so the process must start where
        // webapp/ lives.
        tomcat.addWebapp("/", new File(webappDirLocation).getAbsolutePath());

        System.out.println("configuring app with basedir: " + new File("./" + webappDirLocation).getAbsolutePath());


        // Servlet names are scoped to their context, which lets /pc below reuse "download" and
        // "pc_file_list".
        Context ctx = tomcat.addContext("/api", new File(".").getAbsolutePath());
        Tomcat.addServlet(ctx, "device_to_pc_file_list", new SendFileNameListServlet());
        ctx.addServletMapping("/device_to_pc_file_list", "device_to_pc_file_list");
        Tomcat.addServlet(ctx, "pc_file_list", new GetFileNameListServlet());
        ctx.addServletMapping("/pc_file_list", "pc_file_list");
        Tomcat.addServlet(ctx, "download", new DownloadFileStreamServlet());
        ctx.addServletMapping("/download", "download");
        Tomcat.addServlet(ctx, "upload", new UploadFileServlet());
        ctx.addServletMapping("/upload", "upload");
        Tomcat.addServlet(ctx, "pinglongcube", new PingServlet());
        ctx.addServletMapping("/pinglongcube", "pinglongcube");

        ctx = tomcat.addContext("/pc", new File(".").getAbsolutePath());
        Tomcat.addServlet(ctx, "download", new DownloadFileServlet());
        ctx.addServletMapping("/download", "download");
        Tomcat.addServlet(ctx, "login", new LoginServlet());
        ctx.addServletMapping("/login", "login");
        // Fully qualified because the imported GetFileNameListServlet is the /api one.
        Tomcat.addServlet(ctx, "pc_file_list", new com.solnorel.application.longcube.mediacenter.webserver.servlet.pc.GetFileNameListServlet());
        ctx.addServletMapping("/pc_file_list", "pc_file_list");
        Tomcat.addServlet(ctx, "reset", new CleanAndRestartServlet());
        ctx.addServletMapping("/reset", "reset");

        // Starting before the first report means the port sent to the cloud is already listening.
        tomcat.start();
        pingAndUpdateLocalIP();
        // The first report runs right away; the timer sends the next one after timeout, and each
        // task then reschedules itself.
        timer.schedule(new IPUpdatingTask(), timeout);
        // Blocks until the server shuts down, which is why startWebServer runs all of this on a
        // separate thread.
        tomcat.getServer().await();
    }

    /**
     * Returns at once; any startup error is printed on the "Tomcat thread" rather than thrown to
     * the caller.
     */
    public static void startWebServer() {

        Thread t = new Thread(){
            @Override
            public void run(){
                try {
                    startTomcat();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        t.setName("Tomcat thread");
        t.start();
    }

     /**
      * Runs on the Tomcat thread the first time and on the timer thread after that.
      */
     public static void pingAndUpdateLocalIP(){
        String localIP = null;
        try {
            localIP = SystemInfo.getLocalIP();
        } catch (IOException ex) {
            Logger.getLogger(WebServerMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Skips when no IP is found or it is shorter than 7 characters, the length of the shortest
        // dotted IPv4 form such as 1.1.1.1.
        if(localIP==null || localIP.length()<7){
            return;
        }

        UserStore userStore = MediaCenterMain.getUserStore();
        User[] users = userStore.getUsers();
        if(users.length>0){
            for(User next : users){
                Long id = next.getUserID();
                String previousIP = localIPMap.get(id);
                // Only a new or changed IP triggers a request. The new IP is recorded whether or
                // not the server accepted it, so a failed update is not retried until the IP
                // changes again.
                if(previousIP==null || !localIP.equals(previousIP)){
                    WebClient client = new WebClient();
                    client.updateComputerIp(next.getComputerID(), next.getAccessToken(), AppConfig.getBuildNumber(), localIP, WebServerMain.getPort(), "http");
                    localIPMap.put(id, localIP);
                }
            }
        }
    }
}
