package launch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import keystore.AndroidKeyStore;
import standin.StandInServer;
import testing.Pairing;
import testing.Screens;

/**
 * The app's start command (README), not a CI test: Robolectric creates App from the manifest and
 * starts MainActivity, or the activity named by -Dlaunch.activity with -Dlaunch.extras=k=v,k=v,
 * after installing the phone's keystore stand-in; prints the texts of the visible views in order and saves a screenshot to -Dlaunch.png. With
 * -Dlaunch.server=DATA_FOLDER it first starts the stand-in server on that folder and pairs the app
 * with it; an extra whose value is "server" then gets the paired server's id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        AndroidKeyStore.install();
        String data = System.getProperty("launch.server");
        StandInServer server = data == null ? null : StandInServer.start(new File(data));
        String serverId = server == null ? null : Pairing.pair(server);
        String name = System.getProperty("launch.activity", "com.telsavex.bucketcode.MainActivity");
        Intent intent = new Intent();
        intent.setClassName("com.telsavex.bucketcode", name);
        String extras = System.getProperty("launch.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                intent.putExtra(pair.substring(0, eq), value.equals("server") && serverId != null ? serverId : value);
            }
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        Screens.settle(Long.getLong("launch.wait", 3000), () -> false);
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== " + name + "\n");
        Screens.texts(root, out);
        System.out.print(out);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("launch.png", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("== screenshot: " + png);
        if (server != null) {
            server.close();
        }
    }

}
