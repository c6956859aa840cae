/*
 * Maps one card record from JSON through Jackson into public fields, nesting the four product
 * parts and the options. One static mapper is configured once in the static block and shared by
 * every ofString call.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CarteSiplec {

    public String contratNumero;
    public String numeroCarte;
    public String concaId;
    public String concaStatus;
    public Date concaDate;
    public String concaOffre;
    public String concaBadge;
    public Date concaDateExpedition;
    public boolean concaDuplicata;
    public CarteEnergeo energeo;
    public BadgeLibert libert;
    public CarteCCPro ccpro;
    public BadgeEurotoll eurotoll;
    public OptionsCarte options;

    private final static ObjectMapper om;

    static {
        om = new ObjectMapper();
        // Each Date field read as text, here and in the nested parts, is parsed with this
        // day-first pattern.
        om.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
    }

    /**
     * Throws JsonProcessingException on malformed JSON, and by Jackson's default also on property
     * names this class does not declare.
     */
    public static CarteSiplec ofString(String data) throws JsonProcessingException {
        // the shared mapper holds a SimpleDateFormat, which is not thread-safe
        synchronized (om) {
            return om.readerFor(CarteSiplec.class).readValue(data);
        }
    }

}
