package draletro.recarga.support;

/**
 * Maps a pack type id (PlanInfo.tipo_id) to the type name the recharge endpoint takes.
 */
public class PackTypeMapper {

	// null for a type the endpoint does not know
	public static String getPackTypeName(int packTypeId) {
		switch (packTypeId) {
			case 1:
				return "SIN_LIMITE";
			case 2:
				return "INTERNET";
			case 3:
				return "PAQUETE";
			case 4:
				return "VIDEO";
			case 5:
				return "TAE";
			default:
				return null;
		}
	}
}
