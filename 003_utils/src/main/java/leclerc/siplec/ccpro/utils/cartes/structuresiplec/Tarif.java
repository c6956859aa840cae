/*
 * A price and the date it starts from; either may be null.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import java.util.Date;

public class Tarif {

	public Date dateDebut;
	public Double prix;

}
