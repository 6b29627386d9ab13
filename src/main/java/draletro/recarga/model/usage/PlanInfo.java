/*
 * Describes a plan as Gson fills it: carrier name and id, pack and type ids, days, price, a
 * navigation limit and promo, and groups of free packages read from the key "freepackages".
 * getInternetLimit is the only derived value; everything else is plain getters and setters.
 */
package draletro.recarga.model.usage;

import com.google.gson.annotations.SerializedName;

import draletro.recarga.support.units.DataUnit;

public class PlanInfo {

	private int carrierid;
	private int pack_id;
	private int nav_limit;
	private int tipo_id;
	private int days;
	private String name;
	private int price;
	private int nav_promo;
	private String carrier;
	/**
	 * Maps the JSON key "freepackages" onto this camel-case field.
	 */
	@SerializedName("freepackages")
	private FreePackageGroup[] freePackages;

	public String getCarrier() {
		return carrier;
	}

	public int getCarrierid() {
		return carrierid;
	}

	public int getDays() {
		return days;
	}

	public FreePackageGroup[] getFreePackages() {
		return freePackages;
	}

	/**
	 * Treats nav_limit as a count of MB. A value of -1 returns the fixed text "Ilimitado". Any
	 * other value is multiplied by the MB factor to get bytes, and DataUnit.format then chooses
	 * how to display them.
	 */
	public String getInternetLimit() {
		if (nav_limit == -1)
			return "Ilimitado";
		return DataUnit.format(nav_limit * DataUnit.MB.getFactor());
	}

	public String getName() {
		return name;
	}

	public int getNav_limit() {
		return nav_limit;
	}

	public int getNav_promo() {
		return nav_promo;
	}

	public int getPack_id() {
		return pack_id;
	}

	public int getPrice() {
		return price;
	}

	public int getTipo_id() {
		return tipo_id;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setCarrierid(int carrierid) {
		this.carrierid = carrierid;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public void setFreePackages(FreePackageGroup[] freePackages) {
		this.freePackages = freePackages;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNav_limit(int nav_limit) {
		this.nav_limit = nav_limit;
	}

	public void setNav_promo(int nav_promo) {
		this.nav_promo = nav_promo;
	}

	public void setPack_id(int pack_id) {
		this.pack_id = pack_id;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setTipo_id(int tipo_id) {
		this.tipo_id = tipo_id;
	}
}
