/*
 * Test helpers that walk a view tree depth first. Any view that is not VISIBLE is skipped together
 * with its whole subtree. texts gathers each non-empty TextView text in tree order, find returns
 * the first view matching a text or a class, and tap finds a text and clicks its nearest ancestor
 * that has a click listener.
 */
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps what a view tree shows. */
public class Screen {

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its children too, so the whole branch is pruned.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the view showing this text, as a finger would: the nearest clickable view gets it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in " + texts(root));
        }
        // Climbs until a view has a click listener. It stops at the top view once the parent is no
        // longer a View, so with no listener at all the click lands on the root.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static View find(View view, String text) {
        // contentEquals compares characters, so styled or spanned text matches too.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view of this kind in the tree. */
    public static View find(View view, Class<? extends View> kind) {
        return find(view, kind::isInstance);
    }

    /**
     * Pre-order search: a matching group is returned before any of its children are visited.
     */
    private static View find(View view, java.util.function.Predicate<View> wanted) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
