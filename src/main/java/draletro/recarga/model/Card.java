/*
 * Holds payment card data in two shapes: details typed in for a payment (pan, expiry month and
 * year, cvv2, holder name and email) and a stored-card view (card id, status, bank name, number).
 * Each full constructor fills only one shape and leaves the other fields null. The Parcelable part
 * lets a card travel between Android components: writeToParcel and the Parcel constructor must
 * handle the same ten strings in the same order, and CREATOR is how Android rebuilds the object.
 */
package draletro.recarga.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable{
    private String pan;
    private String expMM;
    private String expYY;
    private String cvv2;
    private String name, email;

    private String cardId, status, bankName, number;

    /**
     * Leaves all ten fields null; callers fill them through the setters.
     */
    public Card(){}

    /**
     * Fills only the stored-card fields; pan, expiry, cvv2, name and email stay null.
     */
    public Card(String cardId, String status, String bankName, String number) {
        this.cardId = cardId;
        this.status = status;
        this.bankName = bankName;
        this.number = number;
    }

    /**
     * Fills only the typed-in payment fields; cardId, status, bankName and number stay null.
     */
    public Card(String pan, String expMM, String expYY, String cvv2, String name, String email) {
        this.pan = pan;
        this.expMM = expMM;
        this.expYY = expYY;
        this.cvv2 = cvv2;
        this.name = name;
        this.email = email;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getEmail() {
        return email;
    }

    public String getExpMM() {
        return expMM;
    }

    public String getExpYY() {
        return expYY;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPan() {
        return pan;
    }

    public String getStatus() {
        return status;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpMM(String expMM) {
        this.expMM = expMM;
    }

    public void setExpYY(String expYY) {
        this.expYY = expYY;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout, because the Parcel constructor reads values back by
        // position. Adding or moving a field means changing both methods together. writeString
        // accepts null, so a card with only one shape filled still round-trips.
        dest.writeString(this.pan);
        dest.writeString(this.expMM);
        dest.writeString(this.expYY);
        dest.writeString(this.cvv2);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.cardId);
        dest.writeString(this.status);
        dest.writeString(this.bankName);
        dest.writeString(this.number);
    }

    protected Card(Parcel in) {
        this.pan = in.readString();
        this.expMM = in.readString();
        this.expYY = in.readString();
        this.cvv2 = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.cardId = in.readString();
        this.status = in.readString();
        this.bankName = in.readString();
        this.number = in.readString();
    }

    /**
     * Android finds this static field by name when it unparcels a Card; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
