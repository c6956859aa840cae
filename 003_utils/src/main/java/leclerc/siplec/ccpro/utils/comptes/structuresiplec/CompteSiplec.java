package leclerc.siplec.ccpro.utils.comptes.structuresiplec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An account of the accounts file; no member of it is read yet. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompteSiplec {
}
