/*
 * Holds two Tarif lists for the ccpro part of a CarteSiplec.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;

public class CarteCCPro {
	
	public ArrayList<Tarif> tarifQuinzaineCcpro;
	public ArrayList<Tarif> tarifMensuelCcpro;
	
}
