/*
 * Public-field holder of the Tarif lists and expiry date for the energeo part of a CarteSiplec,
 * filled by Jackson.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class CarteEnergeo {
	
	public ArrayList<Tarif> fraisEmissionEnergeo;
	public ArrayList<Tarif> fraisReemissionEnergeo;
	public ArrayList<Tarif> fraisGestionEnergeo;
	public ArrayList<Tarif> fraisGestionPrefEnergeo;
	public ArrayList<Tarif> fraisRenouvellementEnergeo;
	public Date dateExpirationEnergeo;
	
}
