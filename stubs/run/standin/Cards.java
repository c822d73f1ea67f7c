package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * Stand-in for a hand holding contactless cards near the phone: the test API of the card stand-in.
 * Cards come from stubs/data/cards.json (working directory = project root); one card at a time is in the field.
 */
public final class Cards {
    private static final Map<String, Card> cards = new HashMap<>();
    private static Tag fieldTag;
    private static Card fieldCard;
    private static int taps;

    private Cards() {}

    /** Puts the card in the field: an ACTION_TECH_DISCOVERED intent with a fresh IsoDep tag, for controller.newIntent. */
    public static synchronized Intent tap(String name) {
        Card card = get(name);
        if (card == null) {
            throw new IllegalArgumentException("no card " + name);
        }
        taps++;
        byte[] uid = {0x08, (byte) taps, (byte) name.length(), (byte) name.hashCode()};
        fieldTag = Tag.createMockTag(uid, new int[] {3 /* ISO_DEP */}, new Bundle[] {new Bundle()}, taps);
        fieldCard = card;
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, fieldTag);
    }

    /** The card leaves the field: its tags answer TagLostException. */
    public static synchronized void remove() {
        fieldTag = null;
        fieldCard = null;
    }

    /** Takes any card away and reloads every card from the data file. */
    public static synchronized void reset() {
        remove();
        cards.clear();
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/cards.json")), StandardCharsets.UTF_8));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String name = it.next();
                cards.put(name, new Card(name, all.getJSONObject(name)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/data/cards.json", e);
        }
    }

    /** The card's live state (balances, ATC), or null for an unknown name. */
    public static synchronized Card get(String name) {
        if (cards.isEmpty()) {
            reset();
        }
        return cards.get(name);
    }

    /** The card a tag reaches, or null when that tag has left the field. */
    static synchronized Card inField(Tag tag) {
        return tag != null && tag == fieldTag ? fieldCard : null;
    }
}
