package agency.aic.wpapp;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Adds ul, ol and li handling to Html.fromHtml. The lists and olNextIndex stacks must stay in step
 * with the open tags, and an li outside any list throws when the stack is peeked.
 */
class HtmlTagHandler implements Html.TagHandler {

    /**
     * Keeps track of lists (ol, ul). On bottom of Stack is the outermost list
     * and on top of Stack is the most nested list.
     */
    private final Stack<String> lists = new Stack<>();
    /**
     * Tracks indexes of ordered lists so that after a nested list ends
     * we can continue with correct index of outer list.
     */
    private final Stack<Integer> olNextIndex = new Stack<>();
    /**
     * List indentation in pixels. Nested lists use multiple of this.
     */
    private static final int indent = 15;
    private static final BulletSpan bullet = new BulletSpan(indent);

    private static class UnorderedListMarker {
    }

    private static class OrderedListMarker {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                // handle <ul>
                lists.push(tag);
            } else {
                // handle </ul>
                lists.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // handle <ol>
                lists.push(tag);
                // Each new ol starts its own counter at 1; it is popped on close so the outer list
                // carries on from where it was.
                olNextIndex.push(1);
            } else {
                // handle </ol>
                lists.pop();
                olNextIndex.pop();
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Every list item starts on its own line.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // handle <li>
                String parentList = lists.peek();
                if (parentList.equalsIgnoreCase("ol")) {
                    appendMarker(output, new OrderedListMarker());
                    output.append(olNextIndex.peek().toString()).append(". ");
                    // Adds one to the top counter, so numbering goes 1, 2, 3 within this list.
                    olNextIndex.push(olNextIndex.pop() + 1);
                } else if (parentList.equalsIgnoreCase("ul")) {
                    appendMarker(output, new UnorderedListMarker());
                }
            } else {
                // handle </li>
                if (lists.peek().equalsIgnoreCase("ul")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // Nested BulletSpans increases distance between BULLET_SPAN and text, so instead of
                    // using nested BulletSpans we restart the BulletSpan at each depth level.
                    int currentListIndent = indent;
                    if (lists.size() > 1) {
                        currentListIndent -= bullet.getLeadingMargin(true);
                        if (lists.size() > 2) {
                            // This get's more complicated when we add a LeadingMarginSpan into the same line:
                            // we have also counter it's effect to BulletSpan
                            currentListIndent -= (lists.size() - 2) * 2 * indent;
                        }
                    }
                    BulletSpan newBullet = new BulletSpan(currentListIndent);
                    replaceSpan(output, UnorderedListMarker.class, new LeadingMarginSpan.Standard(2 * indent * (lists.size() - 1)), newBullet);
                } else if (lists.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    // Number margin is 30 per level beyond the first; from depth 3 the added
                    // correction cancels it again, giving 0 at depth 3 and beyond.
                    int numberMargin = 2 * indent * (lists.size() - 1);
                    if (lists.size() > 2) {
                        // Same as in unordered lists: counter the effect of nested Spans
                        numberMargin -= (lists.size() - 2) * 2 * indent;
                    }
                    replaceSpan(output, OrderedListMarker.class, new LeadingMarginSpan.Standard(numberMargin));
                }
            }
        }
    }
    private static void appendMarker(Editable output, Object marker) {
        // A zero-width mark span at the end of the output records where the item starts, for
        // replaceSpan to find when the item closes.
        output.setSpan(marker, output.length(), output.length(), Spannable.SPAN_MARK_MARK);
    }

    /**
     * Replaces the most recent marker of the given type with the real spans, covering from the
     * marker to the current end. Empty items get no spans.
     */
    private static void replaceSpan(Editable output, Class<?> spanType, Object... replacementSpans) {
        int end = output.length();
        Object marker = findLastSpan(output, spanType);
        int where = output.getSpanStart(marker);
        output.removeSpan(marker);

        if (where != end) {
            for (Object replacementSpan : replacementSpans) {
                output.setSpan(replacementSpan, where, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns the last matching span, or null when there is none.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

}
