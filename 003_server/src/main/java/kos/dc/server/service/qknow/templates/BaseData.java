/*
 * Builds the input form for a question about an organisation's base data. It returns one group,
 * "baseData", holding text fields for name, acronym, URL, imprint, address, city, Wikipedia URL
 * and a processing note, plus a single-choice legal form select. The legal form options are read
 * from the orglegal table on each call, so they match the active rows at that moment.
 */
package kos.dc.server.service.qknow.templates;

import kos.dc.client.model.ValidatorDescriptor;
import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.QuestionTemplate;
import kos.dc.server.service.utils.HTMLInput;
import kos.dc.server.service.utils.Ref;
import kos.dc.server.service.utils.SelectInput;
import kos.dc.server.service.utils.Textarea;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * The JDBC template used below comes from the QuestionTemplate parent.
 */
public class BaseData extends QuestionTemplate {

    @Override
    public FieldGroups createOptions(DCQuestion q) {
        // The select is built first and kept final so the row lambda can capture it and add
        // options to it.
        final SelectInput formInputLegalForm = new SelectInput("Rechtsform", "orga_legal_form").setSingleValue();
        // Only rows with inactive=0 are loaded, ordered by position. Each option's value is a Ref
        // to orglegal with the row id, and its label is the title. If no rows match, the select
        // has no options. The cast chooses the query overload that handles each row and returns
        // nothing.
        getJdbcTemplate().query("select * from orglegal where inactive=0 order by position",
                (RowCallbackHandler) rs -> formInputLegalForm.addOption(new Ref("orglegal", rs.getInt("id")),rs.getString("title")));

        FieldGroups res = new FieldGroups();
        // Fields appear in the order given. Only the full name and the main URL are required, and
        // both URL fields use the URL validator.
        res.addGroup("baseData",
                new HTMLInput("Vollständiger Name (Deutsch)","org_fullname")
                        .setRequired(true)
                        .setDescription("Bitte geben Sie den vollständigen Namen der Organisation an. Idealerweise sollte auch auf Groß-/Kleinschreibung sowie auf Trennzeichen geachtet werden."),
                new HTMLInput("Kürzel","org_acronym")
                        .setRequired(false)
                        .setDescription("Bitte achten Sie auch auf Groß/Kleinschreibung"),
                new HTMLInput("Url (Main Domain)","org_url")
                        .setRequired(true)
                        .setValidator(ValidatorDescriptor.URLValidator.class)
                        .setDescription("Bitte lassen sie / oder ähnliches hinter der Domainangabe weg, wenn es nicht erkennbare detaillierte Pfade sind."),
                new Textarea("Impressum","org_impressum")
                        .setRequired(false),
                formInputLegalForm,
                new HTMLInput("Straße","org_address_street")
                        .setRequired(false)
                        .setDescription("Bitte Straße und Hausnummer oder Postfach angeben."),
                new HTMLInput("PLZ","org_address_plz")
                        .setRequired(false)
                        .setDescription("Bitte die Postleitzahl angeben."),
                new HTMLInput("Ort","org_city_ger")
                        .setRequired(false)
                        .setDescription("Bitte den Namen der Stadt eintragen (bei deutschen Städten in Deutsch)."),
                new HTMLInput("Url bei Wikipedia.de","org_url_wiki")
                        .setRequired(false)
                        .setValidator(ValidatorDescriptor.URLValidator.class)
                        .setDescription("Bitte prüfen Sie, ob es bei Wikipedia eine eigenständige Seite gibt."),
                new Textarea("Bearbeitungshinweis","org_comment")
                        .setRequired(false)
                        .setDescription("Falls es Probleme beim Ausfüllen gab (z.B. fehlende Kategorien).")
        );

        return res;
    }

}
