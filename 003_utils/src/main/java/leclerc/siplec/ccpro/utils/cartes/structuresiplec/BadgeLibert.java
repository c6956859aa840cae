/*
 * Public-field holder for a Liber-t badge, filled by Jackson as the libert part of a CarteSiplec,
 * with its dates read as dd/MM/yyyy.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class BadgeLibert {

	public String numBadgeLiberT;
	public String statutBadgeLiberT;
	public Date dateEncodageLiberT;
	public Date dateStatutLiberT;
	public ArrayList<Tarif> tarifAnnuelliberT;
	public ArrayList<Tarif> tarifMensuelLiberT;
	public boolean factuMensuelLiberT;
	public ArrayList<Tarif> fraisGestionLiberT;

}
