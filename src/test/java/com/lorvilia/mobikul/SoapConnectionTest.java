/*
 * Runs SoapConnection calls end to end and checks only what reaches its listener. Each call passes
 * the method name first, blocks in waitFor until the listener has filed a result under that name,
 * then takes the result out. The cases are: a session id set to "expired" that still yields the
 * category tree and ends with a new session id; the same call with the store.soapPassword property
 * changed; cart calls checked against STAND_IN's store; and refused calls that come back as an
 * empty string.
 */
package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorvilia.mobikul.connection.SoapConnection;
import com.lorvilia.mobikul.helper.ApplicationSingleton;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SoapConnectionTest extends AppTestBase {

    /**
     * Results are keyed by method name, so only one call per name may be pending: a second result
     * under the same key would overwrite the first.
     */
    private final Map<String, String> results = new HashMap<>();
    private final OnAsyncTaskCompleteInterface listener = (result, method) -> results.put(method, result);

    private String call(String... params) {
        new SoapConnection(RuntimeEnvironment.getApplication(), listener).execute(params);
        // params[0] is the method name, so every call must pass at least that.
        waitFor(() -> results.containsKey(params[0]));
        // Removing the result rather than reading it leaves the key absent, so a later call to the
        // same method waits for its own result.
        return results.remove(params[0]);
    }

    @Test
    public void categoryListComesBackAfterTheExpiredSessionFaultAndALogIn() throws Exception {
        ApplicationSingleton.getInstance().setSessionId("expired");
        JSONObject reply = new JSONObject(call("mobikulCatalogGetcategoryList", "480"));
        assertEquals("Clothing", reply.getJSONObject("categories").getJSONArray("children").getJSONObject(0).getString("name"));
        // The session id must have been replaced, which shows that a new log-in ran before the
        // retried call.
        assertNotEquals("expired", ApplicationSingleton.getInstance().getSessionId());
    }

    @Test
    public void aRefusedLogInAfterTheExpiredSessionFaultReachesTheListenerEmpty() {
        ApplicationSingleton.getInstance().setSessionId("expired");
        System.setProperty("store.soapPassword", "changed");
        try {
            assertEquals("", call("mobikulCatalogGetcategoryList", "480"));
        } finally {
            // This is cleared in finally so that a failed assertion does not leave the changed
            // password set for later tests.
            System.clearProperty("store.soapPassword");
        }
    }

    @Test
    public void cartCallsChangeAndReturnTheStandInsCart() throws Exception {
        logIn("1", AccountTest.MARA, "Mara Quinn");
        // This is the cart count of customer "1", read from the store before the add.
        int before = STAND_IN.store().customerCart(STAND_IN.store().customer("1"), true).getCount();
        JSONObject added = new JSONObject(call("mobikulCheckoutAddtoCart", "", "2", "101"));
        assertEquals(0, added.getInt("error"));
        // The add must raise the count by exactly 2; for example, before = 3 gives cartCount 5.
        assertEquals(before + 2, added.getInt("cartCount"));
        JSONObject cart = new JSONObject(call("mobikulCheckoutGetcartDetails", "480"));
        // The cart details report the count as a string, so the expected value is converted to
        // match.
        assertEquals(String.valueOf(before + 2), cart.getString("cartCount"));
    }

    @Test
    public void aRefusedCallReachesTheListenerEmpty() {
        assertEquals("", call("mobikulUnknownMethod", "{}"));
        // A call with no argument after the method name is refused the same way.
        assertEquals("", call("mobikulCatalogGetcategoryList"));
    }
}
