/*
 * Holds one chat message as plain fields: a numeric id, a string id, the text, the sender's name
 * and uid, the sender's battery level as text, a time string and a charging flag. clone makes a
 * field-by-field copy through Object.clone. Because every field is a primitive or a String, the
 * copy shares nothing that can be changed.
 */
package die.diewithme;

public class Message implements Cloneable {
    protected int id;
    protected String senderName;
    protected String message;
    protected boolean isCharging;
    /**
     * Battery level text without a unit. MessageAdapter appends "%".
     */
    protected String bl;
    protected String uid;
    protected String _ID;
    /**
     * Whole seconds since the epoch, as text. MessageAdapter parses it with Long.parseLong.
     */
    protected String time;

    /**
     * The message text comes before senderName here, which is the reverse of the field order
     * above.
     */
    public Message(int id, String message, String senderName, String uid, String bl, String _id, String time, boolean _isCharging) {
        this.id = id;
        this.message = message;
        this.senderName = senderName;
        this.isCharging = _isCharging;
        this.uid = uid;
        this.bl = bl;
        this._ID = _id;
        this.time = time;
    }

    public String getSenderBattery() {
        return bl;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String get_Id() {
        return _ID;
    }

    public int getId() {
        return id;
    }

    public String getUId() {
        return uid;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Decides whether MessageAdapter shows or hides the charging icon.
     */
    public boolean getChargin() {
        return isCharging;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    protected Message clone() {
        try {
            // Cannot throw, because the class implements Cloneable.
            return (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
