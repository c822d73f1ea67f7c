package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the phone's NFC controller talking ISO-DEP: IsoDep under Robolectric reaches the
 * card model (Card) in the field (Cards). Use with @Config(shadows = CardShadow.class); statics outlive a test,
 * so tests start with Cards.reset().
 */
@Implements(IsoDep.class)
public class CardShadow extends ShadowBasicTagTechnology {
    private Tag tag;
    private boolean connected;

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected static IsoDep get(Tag tag) {
        if (tag == null || !tag.hasTech(3 /* ISO_DEP */)) {
            return null;
        }
        return Shadow.newInstance(IsoDep.class, new Class<?>[] {Tag.class}, new Object[] {tag});
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        // Unlike the real IsoDep, which reaches the device's NFC service, connect here only asks
        // Cards whether this tag is still in the field and powers that card on.
        Card card = Cards.inField(tag);
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        card.powerOn();
        connected = true;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Override
    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        Card card = Cards.inField(tag);
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card.process(data);
    }
}
