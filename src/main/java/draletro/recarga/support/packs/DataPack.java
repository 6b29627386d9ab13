package draletro.recarga.support.packs;

import android.content.Context;

import com.google.gson.Gson;

import draletro.recarga.model.Offer;
import draletro.recarga.support.DataPrefs;

/**
 * Kinds of packs in the stored catalogue.
 */
public class DataPack {

	// true when the pack is one of the airtime (TAE) offers
	public static boolean isAirtimePack(Context context, int packId) {
		Offer[] offers = new Gson().fromJson(DataPrefs.getTaeData(context), Offer[].class);
		for (Offer offer : offers) {
			if (offer.getId() == packId)
				return true;
		}
		return false;
	}
}
