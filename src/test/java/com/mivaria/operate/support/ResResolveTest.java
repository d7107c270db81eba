/*
 * Reads source text with regular expressions instead of loading classes. scan() fills names, a
 * sorted map from resource type to a sorted set of names, from the literal arguments of each Res
 * or DLLRes call and from getIdentifier calls, then adds names that are built at run time and
 * never appear as literals. The first test resolves each collected name through Res.getResourceId
 * and inflates each layout file under a dialog theme; the second builds OperateActivity through
 * Robolectric and checks its fragment and theme.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/**
 * Scans src/main/java for every name the code looks up by type (Res.x("name"), DLLRes.x("name"),
 * names picked by a condition inside the call, and getIdentifier on the app package), then checks
 * that each resolves and that every layout inflates; and starts OperateActivity as the manifest
 * declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResResolveTest {

    /**
     * Matches the call up to its opening parenthesis; group 1 is the method, which scan() maps to
     * a resource type, e.g. getDrawable becomes drawable.
     */
    static final Pattern CALL = Pattern.compile("\\b(?:Res|DLLRes)\\.(anim|color|getColor|dimen|getDimen|drawable|getDrawable|id|layout|string|getString|style)\\(");
    /**
     * A quoted name of word characters and dots that is not followed by +. A prefix joined to a
     * variable, as in "x_" + n, is therefore skipped, while both branches of a ternary are kept.
     */
    static final Pattern LITERAL = Pattern.compile("\"([\\w.]+)\"(?!\\s*\\+)");
    /**
     * Matches only the exact form getIdentifier("name", "type", x.getPackageName()) with single
     * spaces after the commas; group 1 is the name and group 2 the type.
     */
    static final Pattern IDENTIFIER = Pattern.compile("getIdentifier\\(\"(\\w+)\", \"(\\w+)\", \\w+\\.getPackageName\\(\\)\\)");

    /**
     * Maps each type to its names; TreeSets drop the same name found in several files.
     */
    Map<String, TreeSet<String>> names = new TreeMap<>();

    @Before
    public void setUp() {
        AlContext.appContext = RuntimeEnvironment.getApplication();
    }

    void scan() throws IOException {
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Files.walk yields a Stream; the cast to Iterable lets the for loop consume it, while
            // try-with-resources closes it.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                Matcher m = CALL.matcher(src);
                while (m.find()) {
                    // Drops a leading get and lowercases the rest: getString becomes string and
                    // getDimen becomes dimen, while layout stays layout.
                    String type = m.group(1).replaceFirst("^get(.)", "$1").toLowerCase();
                    // Only literals inside this call's own parentheses are read, as found by
                    // argument().
                    Matcher lit = LITERAL.matcher(argument(src, m.end()));
                    while (lit.find()) add(type, lit.group(1));
                }
                Matcher id = IDENTIFIER.matcher(src);
                while (id.find()) add(id.group(2), id.group(1));
            }
        }
        // NewCoupon picks its item layout into a variable before the lookup
        add("layout", "thee_ope_coupon_new_item");
        add("layout", "thee_ope_coupon_new_item_more");
        // MNC names its carrier strings in its constants
        for (String c : new String[]{"cm", "cu", "ct", "unknown"}) {
            // Yields eight names, e.g. ct_account_mnc_cm_name and ct_account_mnc_cm_privacy_url.
            add("string", "ct_account_mnc_" + c + "_name");
            add("string", "ct_account_mnc_" + c + "_privacy_url");
        }
    }

    void add(String type, String name) {
        names.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
    }

    /** The text between the call's parentheses. */
    static String argument(String src, int from) {
        // Starts just after the opening parenthesis at depth 1, and nested parentheses raise and
        // lower the depth. For x(a(b)), scanning from after x( ends at the last ) and returns
        // a(b). If the text ends first, the result is empty.
        int depth = 1;
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return src.substring(from, i);
        }
        return "";
    }

    @Test
    public void everyNameResolvesAndEveryLayoutInflates() throws IOException {
        scan();
        // A floor on the counts, so a scan whose patterns stop matching fails here instead of
        // passing with few names.
        assertTrue(names.get("layout").size() > 50 && names.get("id").size() > 280);
        List<String> missing = new ArrayList<>();
        names.forEach((type, set) -> set.forEach(n -> {
            // getResourceId returns 0 when a name has no resource of that type; misses are
            // collected so one run lists them all.
            if (Res.getResourceId(n, type) == 0) missing.add(type + "/" + n);
        }));
        assertTrue("unresolved: " + missing, missing.isEmpty());

        // Layouts are inflated under the dialog theme, so attributes that come from that theme are
        // available.
        Context themed = new ContextThemeWrapper(AlContext.appContext, Res.style("thee.Theme.Dialog.Base"));
        LayoutInflater inflater = LayoutInflater.from(themed);
        // every layout file, including those only ViewStubs inflate
        try (Stream<Path> files = Files.list(Paths.get("src/main/res/layout"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String layout = p.getFileName().toString().replace(".xml", "");
                // A parent with attachToRoot false lets the root's layout params be read without
                // adding the view to it.
                inflater.inflate(Res.layout(layout), new FrameLayout(themed), false);
            }
        }
    }

    /**
     * Public and static with an implicit no-argument constructor, so the fragment can be created
     * from its class name.
     */
    public static class Entry extends Fragment {
    }

    @Test
    public void operateActivityStartsTranslucentWithItsEntryFragment() {
        Intent intent = new Intent(AlContext.appContext, OperateActivity.class)
                .putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, Entry.class.getName());
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // Runs pending main-looper work so the fragment transaction has completed before the
        // lookup.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(Res.id("thee_ope_fragment_container")) instanceof Entry);
        // Reads windowIsTranslucent from the activity's theme, defaulting to false if it is unset.
        assertTrue(activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
    }
}
