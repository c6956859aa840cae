/*
 * Three card option flags, each a Boolean, so each can also be null.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

public class OptionsCarte {

	public Boolean lavage;
	public Boolean centreAuto;
	public Boolean achatBoutique;

}
