/*
 * Gathers what a recharge purchase needs and carries it in a Parcel: phone number, pack and pack
 * type ids, days, price, card id, email, carrier and an optional nested Card. Ints default to 0
 * and references to null until the setters run. writeToParcel and the Parcel constructor share one
 * positional layout that mixes strings, ints and the nested card.
 */
package draletro.recarga.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RechargeRequest implements Parcelable {
    private String phoneNumber;
    private int packID;
    private int packTypeID;
    private int days;
    private int price;
    private String cardID;
    private String email;
    private String carrier;
    /**
     * A nested Parcelable, written with writeParcelable and read back with Card's class loader.
     */
    private Card cardModel;

    public RechargeRequest(){}

    public String getCardID() {
        return cardID;
    }

    public Card getCardModel() {
        return cardModel;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getDays() {
        return days;
    }

    public String getEmail() {
        return email;
    }

    public int getPackID() {
        return packID;
    }

    public int getPackTypeID() {
        return packTypeID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPrice() {
        return price;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public void setCardModel(Card cardModel) {
        this.cardModel = cardModel;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPackID(int packID) {
        this.packID = packID;
    }

    public void setPackTypeID(int packTypeID) {
        this.packTypeID = packTypeID;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel is positional and untyped, so this exact string/int order must be matched by
        // the Parcel constructor. Swapping a writeInt with a writeString, for example, would
        // misread every value after it.
        dest.writeString(this.phoneNumber);
        dest.writeInt(this.packID);
        dest.writeInt(this.packTypeID);
        dest.writeInt(this.days);
        dest.writeInt(this.price);
        dest.writeString(this.cardID);
        dest.writeString(this.email);
        dest.writeString(this.carrier);
        // writeParcelable records the card's class name before its fields, and a null card is
        // written as null and reads back as null.
        dest.writeParcelable(this.cardModel, flags);
    }

    protected RechargeRequest(Parcel in) {
        this.phoneNumber = in.readString();
        this.packID = in.readInt();
        this.packTypeID = in.readInt();
        this.days = in.readInt();
        this.price = in.readInt();
        this.cardID = in.readString();
        this.email = in.readString();
        this.carrier = in.readString();
        // The Card class loader is passed so Android can resolve the class name stored by
        // writeParcelable.
        this.cardModel = in.readParcelable(Card.class.getClassLoader());
    }

    /**
     * Android finds this static field by name when it unparcels a RechargeRequest.
     */
    public static final Creator<RechargeRequest> CREATOR = new Creator<RechargeRequest>() {
        @Override
        public RechargeRequest createFromParcel(Parcel source) {
            return new RechargeRequest(source);
        }

        @Override
        public RechargeRequest[] newArray(int size) {
            return new RechargeRequest[size];
        }
    };
}
