/*
 * Posts a message, with an optional picture, to the signed-in user's Facebook feed, logging in
 * first when needed, and reports the outcome as notifications through ARNotificationCenter.
 * postToWall stores the pending content, then either sends the feed request at once or opens the
 * authorize dialog. That dialog's success callback marks the session logged and sends the stored
 * post. A successful feed request ends with the OK status notification, while request errors and
 * the dialog's error and cancel callbacks end with the FAIL one. One shared instance holds the
 * login flag and the pending content.
 */
package com.evvezo.notg;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.cocos2d.nodes.CCDirector;

public class ARFaceBookController implements AsyncFacebookRunner.RequestListener, Facebook.DialogListener {

    private ArLogging log = new ArLogging();
    
    // Facebook application ID
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    
    public final static String gFbStatusOk = "AR_FB_OK";
    public final static String gFbStatusFail = "AR_FB_FAIL";
    public final static String gFbStatusLogout = "AR_FB_LOGOUT";

    
    /**
     * Shared instance, created lazily by getInstance with no locking.
     */
    static ARFaceBookController controller;

    private Facebook facebook = new Facebook(APP_ID);
    private AsyncFacebookRunner asyncFacebook = new AsyncFacebookRunner(facebook);
    /**
     * Set only by a successful authorize dialog and cleared by logout; it decides whether
     * postToWallInt asks for login first.
     */
    private boolean logged;
    private String sendMessagePending;
    private String sendPicturePending;

    private ARFaceBookController() {
    	
    }

    public static ARFaceBookController getInstance() {
    	if (controller == null) {
    		controller = new ARFaceBookController();
    	}
        return controller;
    }
    
    private void postToWallInt(final String message, final String picture) {
        sendMessagePending = message;
        sendPicturePending = picture;

        if (logged) {
            startPostToWall();
        } else {
            startLogin();
        }
    }

    /**
     * Goes through the static field rather than this, so getInstance must have created the shared
     * instance before this is called.
     */
    public void postToWall(final String message, final String picture) {
    	controller.postToWallInt(message, picture);
    }
    
    private void startPostToWall() {
        Bundle dict = new Bundle();
        dict.putString("message", sendMessagePending);
        // The picture is optional: with null, only the message field is sent.
        if (sendPicturePending != null) {
            dict.putString("picture", sendPicturePending);
        }
         
        asyncFacebook.request("me/feed", dict, "POST", this, null);
    }
    
    private static final String[] PERMISSIONS =
        new String[] {"publish_stream", "read_stream", "offline_access"};
    
    private void startLogin() {
     	facebook.authorize(CCDirector.sharedDirector().getActivity(), PERMISSIONS, this);
    }
    
    public void logout() {
        logged = false;
        asyncFacebook.logout(CCDirector.sharedDirector().getContext(), this);
    }    


    // Implement the RequestListener
    @Override
    public void onComplete(String response, Object state) {
        log.info("(FB)onComplete called: " + response);
        dispatchSuccess();
    }
    
    @Override
    public void onIOException(IOException e, Object state) {
        log.error("(FB)onIOException called", e);
        dispatchFailure();
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        log.error("(FB)onFileNotFoundException called", e);
        dispatchFailure();
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        log.error("(FB)onMalformedURLException called", e);
        dispatchFailure();
    }
    
    @Override
    public void onFacebookError(FacebookError e, Object state) {
        log.error("(FB)onFacebookError called", e);
        dispatchFailure();
    }



    /**
     * Called when the dialog has completed successfully
     */
    @Override
    public void onComplete(Bundle values) {
        log.info("(FB)onComplete called");
        // Mark the session logged before posting, so later calls to postToWall skip the dialog.
        logged = true;
        startPostToWall();
    }

    @Override
    public void onFacebookError(FacebookError e) {
        log.info("(FB)onFacebookError called");
        dispatchFailure();
    }

    @Override
    public void onError(DialogError e) {
        log.info("(FB)onError called");
        dispatchFailure();
    }

    @Override
    public void onCancel() {
        log.info("(FB)onCancel called");
        dispatchFailure();
    }

    /**
     * Only the pending message is cleared here; the picture field keeps its value until the next
     * postToWallInt overwrites it.
     */
    private void dispatchFailure() {
    	sendMessagePending = null;
        ARNotificationCenter.getInstance().postNotificationName(gFbStatusFail);
    }
    
    private void dispatchSuccess() {
    	sendMessagePending = null;
        ARNotificationCenter.getInstance().postNotificationName(gFbStatusOk);
    }

    private void dispatchLogout() {
      	ARNotificationCenter.getInstance().postNotificationName(gFbStatusLogout);
    }
}
