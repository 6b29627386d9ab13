/*
 * Holds one recharge record as ten strings and carries it in an Android Parcel.
 * getCreatedAsTimestamp is the only derived value: it turns the created text into epoch
 * milliseconds. writeToParcel and the Parcel constructor must keep the same field order.
 */
package draletro.recarga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Recharge implements Parcelable {

	private String recargaid;
	private String paymentid;
	private String phone;
	private String typeid;
	private String description;
	private String packid;
	private String status;
	private String created;
	private String name;
	private String days;

	public Recharge() {}

	public String getCreated() {
		return created;
	}

	/**
	 * Reads created as UTC time with milliseconds in the pattern shown. The result is epoch
	 * milliseconds, and it is 0 whenever the text cannot be parsed, so callers cannot tell a parse
	 * failure from a real zero time.
	 */
	public long getCreatedAsTimestamp() {
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// The pattern quotes Z as a literal, so it says nothing about the zone. Without this
			// line the time would be read in the device's default zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdf.parse(this.created);
			// Going through Calendar gives the same millisecond value as date.getTime().
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getDays() {
		return days;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getPackid() {
		return packid;
	}

	public String getPaymentid() {
		return paymentid;
	}

	public String getPhone() {
		return phone;
	}

	public String getRecargaid() {
		return recargaid;
	}

	public String getStatus() {
		return status;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackid(String packid) {
		this.packid = packid;
	}

	public void setPaymentid(String paymentid) {
		this.paymentid = paymentid;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setRecargaid(String recargaid) {
		this.recargaid = recargaid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence is the parcel layout, and the Parcel constructor reads it back
		// positionally. Both methods must change together, or every later field is read into the
		// wrong slot.
		dest.writeString(this.recargaid);
		dest.writeString(this.paymentid);
		dest.writeString(this.phone);
		dest.writeString(this.typeid);
		dest.writeString(this.description);
		dest.writeString(this.packid);
		dest.writeString(this.status);
		dest.writeString(this.created);
		dest.writeString(this.name);
		dest.writeString(this.days);
	}

	protected Recharge(Parcel in) {
		this.recargaid = in.readString();
		this.paymentid = in.readString();
		this.phone = in.readString();
		this.typeid = in.readString();
		this.description = in.readString();
		this.packid = in.readString();
		this.status = in.readString();
		this.created = in.readString();
		this.name = in.readString();
		this.days = in.readString();
	}

	/**
	 * Android finds this static field by name when it unparcels a Recharge.
	 */
	public static final Creator<Recharge> CREATOR = new Creator<Recharge>() {
		@Override
		public Recharge createFromParcel(Parcel source) {
			return new Recharge(source);
		}

		@Override
		public Recharge[] newArray(int size) {
			return new Recharge[size];
		}
	};
}
