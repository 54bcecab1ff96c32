/*
 * Sends account and device requests to a cloud HTTP API and mirrors successful results into the
 * local user and device stores. Each method builds an HttpPost to API_URL plus an endpoint name,
 * sends data as a JSON body or as headers, executes it on the shared client, reads one line of
 * JSON back and parses it into the matching response type. A response code of "100" counts as
 * success. On success, signUp and login write the returned credentials to the UserStore from
 * MediaCenterMain, and getDeviceList copies devices into the device store. An IOException is
 * printed, and the method returns whatever its result holds at that point: null, false, or an
 * empty GetDeviceListResponse to start with.
 */
package com.solnorel.application.longcube.mediacenter.web;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.log.StdoutLogger;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.datastore.user.UserStore;
import com.solnorel.application.longcube.mediacenter.model.Device;
import com.solnorel.application.longcube.mediacenter.model.request.ChangePasswordRequest;
import com.solnorel.application.longcube.mediacenter.model.request.LoginRequest;
import com.solnorel.application.longcube.mediacenter.model.request.ResetPasswordRequest;
import com.solnorel.application.longcube.mediacenter.model.request.SignUpRequest;
import com.solnorel.application.longcube.mediacenter.model.response.ChangePasswordResponse;
import com.solnorel.application.longcube.mediacenter.model.response.GetDeviceListResponse;
import com.solnorel.application.longcube.mediacenter.model.response.LoginResponse;
import com.solnorel.application.longcube.mediacenter.model.response.ResetPasswordResponse;
import com.solnorel.application.longcube.mediacenter.model.response.SignUpResponse;
import com.solnorel.application.longcube.mediacenter.model.response.UpdateComputerIPResponse;
import com.solnorel.application.longcube.mediacenter.model.response.UpdateComputerNameResponse;
import com.solnorel.util.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;

public class WebClient {

    // The cloud account/device API; the setting points it at another host, e.g. a stand-in on this machine.
    private static final String API_URL = System.getProperty("longcube.cloud_url", "https://www.mediasync.example") + "/api/computer/";

    /**
     * One HttpClient per WebClient instance, shared by every call on it; the methods that release
     * their post free the connection for the next call.
     */
    HttpClient client = HttpClients.createDefault();

    /**
     * Sends the email, password and this computer's type, identifier, name and build number. On
     * success it stores the returned user id, secret key, computer id and access token with the
     * email. The parsed response is returned whatever its code, or null if the request fails
     * before parsing.
     */
    public SignUpResponse signUp(String email, String password){
        SignUpResponse result=null;

        HttpPost post = new HttpPost(API_URL + "signup.php");

        SignUpRequest registerRequest = new SignUpRequest(email, password, SystemInfo.getComputerType(), MediaCenterMain.getComputerIdentifier(), SystemInfo.getComputerName(), AppConfig.getBuildNumber());
        try {
            // The request object's JSON becomes the POST body as a plain string entity.
            StringEntity stringEntity = new StringEntity(registerRequest.GetJson());
            post.setEntity(stringEntity);
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the reply is parsed, so the server's JSON must arrive on a
            // single line; any later lines are ignored.
            String json = rd.readLine();
            result = (SignUpResponse)new SignUpResponse().GetObject(json);
            // "100" is the server's success code
            if(result.getResponse_code().equals("100")){
                UserStore userStore = MediaCenterMain.getUserStore();
                User user = userStore.addUser(result.getUser_id(), result.getSecret_key(), email, result.getComputer_id(), result.getAccess_token());
                // True when the store hands back a user with the id just given; it is only logged,
                // not returned.
                boolean addResult = user.getUserID() == result.getUser_id();
                StdoutLogger.log("signUp: " + addResult);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the connection goes back to the client for
            // later calls on this WebClient.
            post.releaseConnection();
        }
        return result;
    }

    /**
     * Fills a LoginRequest through setters with the credentials and this computer's identifier,
     * build number, name and type. On success the stored users are replaced by this account, and
     * the response's result flag records whether the stored user's email matches the one given.
     * Returns null if the request fails before parsing.
     */
    public LoginResponse login(String email, String password){
        HttpPost post = new HttpPost(API_URL + "login.php");

        LoginRequest request =  new LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setIdentifier(MediaCenterMain.getComputerIdentifier());
        request.setApi_version(AppConfig.getBuildNumber());
        request.setComputer_name(SystemInfo.getComputerName());
        request.setComputer_type(SystemInfo.getComputerType());

        LoginResponse user = null;

        try {
            StringEntity stringEntity = new StringEntity(request.GetJson());
            post.setEntity(stringEntity);
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            user = (LoginResponse)new LoginResponse().GetObject(json);
            if(user.getResponse_code().equals("100")){
                UserStore userStore = MediaCenterMain.getUserStore();
                // Clearing first leaves only the latest logged-in account in the store, so
                // pingAndUpdateLocalIP then reports the IP for this account alone.
                userStore.deleteAllUsers();
                User currentUser = userStore.addUser(user.getUser_id(), user.getSecret_key(), email, user.getComputer_id(), user.getAccess_token());
                user.setResult(email.equals(currentUser.getEmail()));
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (ClientProtocolException ex) {
           ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return user;
    }

    /**
     * Sends the email and this computer's type, name and identifier. Returns true only when the
     * server answers "100"; the local store is not touched.
     */
    public boolean resetPassword(String email){
        HttpPost post = new HttpPost(API_URL + "reset_password.php");

        ResetPasswordRequest request =  new ResetPasswordRequest(email, SystemInfo.getComputerType(), SystemInfo.getComputerName(), MediaCenterMain.getComputerIdentifier(), "1");
        boolean result = false;
        try {
            StringEntity stringEntity = new StringEntity(request.GetJson());
            post.setEntity(stringEntity);
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            ResetPasswordResponse retVal = (ResetPasswordResponse)new ResetPasswordResponse().GetObject(json);
            if(retVal.getResponse_code().equals("100")){
                result = true;
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (ClientProtocolException ex) {
           ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the old and new password with the computer details and build number. Returns true only
     * for code "100", and logs the code either way; stored users are not changed.
     */
    public boolean changePassword(String email, String original_password, String new_password){
        boolean result = false;
        HttpPost post = new HttpPost(API_URL + "change_password.php");
        ChangePasswordRequest request =  new ChangePasswordRequest(email, original_password, new_password, SystemInfo.getComputerType(), SystemInfo.getComputerName(), MediaCenterMain.getComputerIdentifier(), AppConfig.getBuildNumber());

        try {
            StringEntity stringEntity = new StringEntity(request.GetJson());
            post.setEntity(stringEntity);
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            ChangePasswordResponse retVal = (ChangePasswordResponse)new ChangePasswordResponse().GetObject(json);
            result = retVal.getResponse_code().equals("100");
            StdoutLogger.log("response: " + retVal.getResponse_code());
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (ClientProtocolException ex) {
           ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Credentials travel only in headers, and the POST has no body. The result starts as an empty
     * response, so a caller gets a non-null object even when the request fails.
     */
    public GetDeviceListResponse getDeviceList(long computer_id, String accessToken, String apiVersion){
        HttpPost post = new HttpPost(API_URL + "get_device_list.php");
        post.addHeader("X-COMPUTER-ID", String.valueOf(computer_id));
        post.addHeader("x-token", accessToken);
        post.addHeader("X-API-VERSION",apiVersion);
        GetDeviceListResponse result = new GetDeviceListResponse();

        try {
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            GetDeviceListResponse getDeviceListResponse = (GetDeviceListResponse)new GetDeviceListResponse().GetObject(json);
            // A missing or empty device list leaves the device store untouched and the parsed
            // result flag as the server sent it.
            if(getDeviceListResponse.getDevice()!=null  && getDeviceListResponse.getDevice().size()>0){
                for(Device d : getDeviceListResponse.getDevice()){
                    // Each pass overwrites the result flag, so it holds only the last addDevice
                    // outcome; with three devices where the second fails and the third succeeds,
                    // the flag ends up true.
                    getDeviceListResponse.setResult(MediaCenterMain.getDeviceStore().addDevice(d.getId(), d.getAccount_id(), d.getIp(), d.getName(), d.getAccess_token(), d.getActive_time()));
                }
            }
            result = getDeviceListResponse;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return result;
    }

    /**
     * Sends the computer id (passed in as account_id; WebServerMain supplies the stored computer
     * id), token, API version, IP, port and protocol as headers. Returns true only for code "100".
     */
    public boolean updateComputerIp(long account_id, String accessToken, String apiVersion, String IP, int port, String protocal){
        HttpPost post = new HttpPost(API_URL + "update_ip_port.php");
        boolean result = false;
        post.addHeader("X-COMPUTER-ID", String.valueOf(account_id));
        post.addHeader("x-token", accessToken);
        post.addHeader("X-API-VERSION",apiVersion);
        post.addHeader("X-IP", IP);
        post.addHeader("X-PORT", String.valueOf(port));
        post.addHeader("X-PROTOCOL", protocal);

        try {
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            UpdateComputerIPResponse updateComputerIPResponse = (UpdateComputerIPResponse)new UpdateComputerIPResponse().GetObject(json);
            result = updateComputerIPResponse.getResponse_code().equals("100");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            post.releaseConnection();
        }
        return result;
    }

    /**
     * Same header scheme as updateComputerIp, carrying X-NAME in place of the address fields.
     * Returns true only for code "100".
     */
    public boolean updateComputerName(String account_id, String accessToken, String apiVersion, String name){
        HttpPost post = new HttpPost(API_URL + "update_ip.php");
        boolean result = false;
        post.addHeader("X-COMPUTER-ID", account_id);
        post.addHeader("x-token", accessToken);
        post.addHeader("X-API-VERSION",apiVersion);
        post.addHeader("X-NAME", name);

        try {
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String json = rd.readLine();
            UpdateComputerNameResponse updateComputerNameResponse = (UpdateComputerNameResponse)new UpdateComputerNameResponse().GetObject(json);
            result = updateComputerNameResponse.getResponse_code().equals("100");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
