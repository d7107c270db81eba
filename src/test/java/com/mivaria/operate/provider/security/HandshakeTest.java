/*
 * Appends a freshly generated RSA public key to sdk_ext.properties before start, so init trusts a
 * key the test server never made its token with. Init must stop at a ConfirmDialog offering retry.
 */
package com.mivaria.operate.provider.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** The conf-tok handshake of init, when the SDK is set to trust another key than the one the token is made with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandshakeTest {

    @Test
    public void aTokenThatTheTrustedKeyCannotOpenAsksToRetry() throws Exception {
        Player player = new Player();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough here, since it only has to differ from the server's key.
        generator.initialize(1024);
        // The true argument appends, so lines already in the file stay and the new key comes after
        // them.
        try (FileWriter out = new FileWriter(new File(player.app.getExternalFilesDir(null), "sdk_ext.properties"), true)) {
            // the later key wins
            out.write("sdk_api_public_key=" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()) + "\n");
        }
        player.start();
        Dialog retry = Player.awaitDialog("ConfirmDialog");
        assertEquals(Res.getString(Res.string("thee_ope_retry")), Player.text(retry, "thee_id_tv_positive"));
        // Nothing is heard: no init result reached the game; the list is the failure message.
        assertTrue(player.heard.toString(), player.heard.isEmpty());
        player.stop();
    }
}
