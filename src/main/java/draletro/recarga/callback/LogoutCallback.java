package draletro.recarga.callback;

/**
 * The profile's "Cerrar sesión" row, answered by the profile screen.
 */
public interface LogoutCallback
{
	void onLogoutRequested();
}
