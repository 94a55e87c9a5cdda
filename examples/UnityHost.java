// Example host: plays the Unity player's part for MainActivity under Robolectric, which stands for
// Android here. Run: mvn -q test -Dtest=UnityHost -Dcalls=examples/calls.txt [-Durl=zjzzz://open?a=1]
// Each line of the calls file is a public method of MainActivity and its arguments ("quoted" when
// they hold spaces; a byte[] is read from a file path), or one of these host lines:
//   @pause | @resume                      pause or resume the activity
//   @button positive|negative             press a button of the dialog on screen
//   @result uri FILE | @result bitmap FILE | @result cancel
//                                         answer the activity's last request for a result
//   @wxlogin ERRCODE [CODE] | @wxpay ERRCODE
//                                         WeChat's answer, through the entry activities' onResp
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.game.zjzzz.MainActivity;
import com.game.zjzzz.wxapi.WXEntryActivity;
import com.game.zjzzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
    /**
     * A double-quoted run becomes one word without its quotes; otherwise any run of non-space
     * characters is a word. An unclosed quote falls to the second branch, so "a b yields the words
     * "a and b.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * The game activity, built once in run and used by every later call and host line.
     */
    private ActivityController<MainActivity> game;
    private final List<Activity> started = new ArrayList<>();
    private Intent lastRequest;
    /**
     * How many UnityPlayer log items have been printed, so settle prints each message once as the
     * log grows.
     */
    private int messagesShown;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        // Without -Durl the launch is a plain MAIN intent; with it, a VIEW intent carrying that
        // URI.
        Intent launch = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // IMGSAVE_PATH is assigned after setup because startup can assign this static itself.
        game = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The device's /mnt/sdcard is not on this machine: the images go under target/ instead.
        MainActivity.IMGSAVE_PATH = new File("target/unity-host").getAbsolutePath();
        new File(MainActivity.IMGSAVE_PATH).mkdirs();
        // One settle before the first line prints startup messages and builds any activity started
        // during launch.
        settle();
        // Lines are read all at once and run in file order; each is echoed with a leading '>'
        // before its output.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            List<String> words = new ArrayList<>();
            Matcher word = WORD.matcher(line);
            while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group(2));
            // Blank lines and lines whose first word starts with '#' are skipped without an echo.
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // The first word picks the route: '@' lines go to host, anything else is a method
                // name with the remaining words as its arguments.
                if (words.get(0).startsWith("@")) host(words);
                else call(words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                // A failing line does not stop the run. Reflection wraps the method's own
                // exception in InvocationTargetException, so its cause is printed when there is
                // one.
                System.out.println("  throws " + (e.getCause() != null ? e.getCause() : e));
            }
            // Settling after every line, even one that threw, shows its effects before the next
            // line runs.
            settle();
        }
    }

    private void call(String name, List<String> args) throws Exception {
        // The first public method, inherited ones included, with this name and argument count is
        // taken; overloads with the same count are told apart only by getMethods' order, which is
        // unspecified.
        for (Method method : MainActivity.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                String arg = args.get(i);
                // Only int, boolean and byte[] parameters are converted; any other type receives
                // the raw string. Integer.valueOf throws NumberFormatException on bad text, and
                // Boolean.valueOf gives false for anything but true in any letter case.
                values[i] = types[i] == int.class ? Integer.valueOf(arg)
                        : types[i] == boolean.class ? Boolean.valueOf(arg)
                        : types[i] == byte[].class ? Files.readAllBytes(Paths.get(arg)) : arg;
            }
            Object result = method.invoke(game.get(), values);
            // Void methods print nothing; a null result prints as null.
            if (method.getReturnType() != void.class) System.out.println("  returns " + result);
            return;
        }
        // Reached only when no method matched both the name and the count.
        System.out.println("  no public method " + name + " with " + args.size() + " arguments");
    }

    private void host(List<String> words) {
        switch (words.get(0)) {
            // Going through the controller makes Robolectric run the lifecycle callbacks for pause
            // and resume.
            case "@pause": game.pause(); break;
            case "@resume": game.resume(); break;
            case "@button":
                ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(
                        words.get(1).equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "@result":
                Intent data = new Intent();
                // uri puts a file: URI in the data and bitmap decodes the file into the data
                // extra. For cancel the intent stays empty and only the result code changes.
                if (words.get(1).equals("uri")) data.setData(Uri.fromFile(new File(words.get(2))));
                if (words.get(1).equals("bitmap")) data.putExtra("data", BitmapFactory.decodeFile(words.get(2)));
                // The answer always goes to the game activity for lastRequest, whichever activity
                // that request targeted.
                shadowOf(game.get()).receiveResult(lastRequest,
                        words.get(1).equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                break;
            case "@wxlogin":
                SendAuth.Resp login = new SendAuth.Resp();
                login.errCode = Integer.parseInt(words.get(1));
                // The code is optional; without a third word it stays null.
                login.code = words.size() > 2 ? words.get(2) : null;
                // Each @wxlogin builds a fresh WXEntryActivity and hands it the response through
                // onResp.
                Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(login);
                break;
            case "@wxpay":
                PayResp pay = new PayResp();
                pay.errCode = Integer.parseInt(words.get(1));
                // The response goes to every started WXPayEntryActivity that is not yet finishing;
                // if none is live, nothing happens.
                for (Activity activity : started) {
                    if (activity instanceof WXPayEntryActivity && !activity.isFinishing()) ((WXPayEntryActivity) activity).onResp(pay);
                }
                break;
            default: System.out.println("  unknown host line");
        }
    }

    /** Runs the main looper, then shows what reached Unity and starts what a call started. */
    private void settle() throws InterruptedException {
        // Five rounds of a 20 ms sleep and an idle give work posted from other threads time to
        // reach the main looper. Work that needs longer than about 100 ms shows up only after a
        // later line.
        for (int round = 0; round < 5; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
            for (; messagesShown < messages.size(); messagesShown++) {
                System.out.println("  Unity " + messages.get(messagesShown).msg);
            }
            Intent intent;
            // Drains every activity start recorded since the last round; each one becomes
            // lastRequest in turn, so the latest start wins.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("  starts " + intent + " " + intent.getExtras());
                lastRequest = intent;
                String own = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                // Only this package's own activities are built, with the intent that started them,
                // so their onCreate runs; starts aimed at other apps are printed and left alone.
                if (own.startsWith("com.game.zjzzz.")) {
                    try {
                        started.add(Robolectric.buildActivity(Class.forName(own).asSubclass(Activity.class), intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        // This throw happens outside run's per-line try, so a component class that
                        // cannot be loaded ends the whole run.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
