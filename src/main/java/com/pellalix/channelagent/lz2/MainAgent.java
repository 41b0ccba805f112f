/*
 * Implements the "lz2" channel by wrapping QuanTumManager. Init passes the app credentials, and
 * Login starts the SDK login while also registering a logout callback. A successful login result
 * is turned into LoginData and reported through the singleton's LoginCallBack. Pay maps a
 * PayRequest onto QuanTumManager.pay, and the back key triggers doExit.
 */
package com.pellalix.channelagent.lz2;

import android.util.Log;

import com.pellalix.MainActivity;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.LoginData;
import com.pellalix.channelagent.PayRequest;
import com.pellalix.channelagent.UserInfo;
import com.galrifen.sdk.QuanTumLoginCallback;
import com.galrifen.sdk.QuanTumLogoutCallback;
import com.galrifen.sdk.QuanTumManager;

public class MainAgent extends Accessor {
    
    /**
     * Tag used for every log line in this class.
     */
    private static final String TAG = "ContentValues";
    private final String appId = "YOUR_APP_ID";
    private final String appKey = "YOUR_APP_KEY";
    private UserInfo userInfo;
    
    public MainAgent() {}
    
    public String AgentId() {
        // AccountVariant also returns this value, since it is not overridden here.
        return "lz2";
    }

    public boolean SDKHasUpdateVoid() {
        return false;
    }

    public void Charge(String productId, String productName, int count) {
        
    }

    public void Init() {
        
        Log.e(TAG, "Init-------------------------");
        QuanTumManager.init(MainActivity.Get(), appId, appKey, "YOUR_APP_ID", false);
    }

    public void Login() {
        // Each call to Login also replaces the logout callback set below.
        QuanTumManager.login(MainActivity.Get(), new QuanTumLoginCallback() {

            @Override
            public void run(int resultCode, String resultMsg, Data gameParam) {
                // These lines are logged for every result, before the check below.
                Log.e(TAG, "login success-------------------------\ncode = " + resultCode);
                Log.e(TAG, "login success-------------------------\nmsg = " + resultMsg);
                // A failed or cancelled login is no login for the game.
                if (resultCode != 0 || gameParam == null)
                    return;

                LoginData loginData = new LoginData();
                loginData.SetToken(gameParam.sessionId);
                loginData.SetAccountId(gameParam.userId);
                // Milliseconds since the epoch at callback time, as a decimal string.
                loginData.SetTimeStamp(String.valueOf(System.currentTimeMillis()));
                // Goes through LoginCallBack, so the game receives the login on a background
                // thread.
                Accessor.Singleton().LoginCallBack(loginData);
            }
        });
        // The SDK's logout gives no data, so the game hears an empty one.
        QuanTumManager.setLogoutCallback(new QuanTumLogoutCallback() {

            @Override
            public void run() {
                Accessor.Singleton().LogoutCallBack("");
            }
        });
        
    }
    
    public void Logout() {
        
        Log.e(TAG, "Logout-------------------------");
        QuanTumManager.logout(MainActivity.Get());
        
    }
      

    @Override
    public void Pay(PayRequest payRequest) {
        
        Log.e(TAG, "Pay-------------------------");
        double price = payRequest.GetMoneyAmount();
        String productName = payRequest.GetProductName();
        String pid = payRequest.GetOrderId();
        // The order id is passed in both of the last two argument positions.
        QuanTumManager.pay(MainActivity.Get(), price, productName, pid, pid);
        
    }

    @Override
    public void OnUserInfoGet(UserInfo userInfo) {
        // Keeps the most recent UserInfo handed over by the game.
        this.userInfo = userInfo;
    }
    
    @Override
    public boolean onExitPressed() {
        
        Log.e(TAG, "onExitPressed-------------------------");
        Accessor.Singleton().doExit();
        
        // Returning true makes onKeyDown report the back key as handled.
        return true;
    }
    
}
