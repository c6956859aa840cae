/*
 * Public-field holder for a Eurotoll badge, filled by Jackson as the eurotoll part of a
 * CarteSiplec, with its dates read as dd/MM/yyyy.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.ArrayList;
import java.util.Date;

public class BadgeEurotoll {
	
	public String numBadgeEurotoll;
	public String statutBadgeEurotoll;
	public Date dateEncodageEurotoll;
	public Date dateStatutEurotoll;
	public ArrayList<Tarif> fraisGestionEurotoll;
	public ArrayList<Tarif> tarifQuinzaineEurotoll;
	public boolean factuQuinzaineEurotoll;
		
}
