/*
 * Plain holder for an offer's id, nombre, incluye, monto, vigencia and marca, with getters and
 * setters and no logic of its own.
 */
package draletro.recarga.model;

public class Offer {

	private int id;
	private String nombre;
	private String incluye;
	private String monto;
	private String vigencia;
	/**
	 * Declared as Object and returned as Object, but the only setter takes a String, so readers
	 * must cast.
	 */
	private Object marca;
	
	public int getId() {
		return id;
	}
	public String getIncluye() {
		return incluye;
	}
	public Object getMarca() {
		return marca;
	}
	public String getMonto() {
		return monto;
	}
	public String getNombre() {
		return nombre;
	}
	public String getVigencia() {
		return vigencia;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setIncluye(String incluye) {
		this.incluye = incluye;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public void setMonto(String monto) {
		this.monto = monto;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public void setVigencia(String vigencia) {
		this.vigencia = vigencia;
	}
	
}
