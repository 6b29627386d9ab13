package draletro.recarga.callback;

/**
 * Asks the card list to be fetched again (after a card was removed).
 */
public interface CardListCallback
{
	void onCardRemoved();
}
