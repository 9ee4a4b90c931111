package kos.dc.server.service.qknow.templates;

import java.util.HashSet;
import java.util.Set;

import kos.dc.server.service.qknow.dc.DCQuestion;
import kos.dc.server.service.qknow.dc.QuestionTemplate;
import kos.dc.server.service.utils.Constant;
import kos.dc.server.service.utils.Select2;
import kos.dc.server.service.utils.SelectInput;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Offers three groups to choose from: an alternative name for an existing organisation, a new
 * organisation with a form and a related organisation, or unknown.
 */
public class NewOrganization extends QuestionTemplate {

    @Override
    public FieldGroups createOptions(DCQuestion q) {
        FieldGroups res = new FieldGroups();
        res.addGroup("orglbl_is_alternative_name",
                new Select2("Nein, es ist keine neue Organisation sondern ein anderer Name für...","orglbl_is_alternative_name")
                    .setStore("org"));


        // values of organisation form

        final SelectInput formInput = new SelectInput("Ja, es ist eine neue Organisation mit der Form...","orglbl_is_new_organization_of_form")
                .setSingleValue();
        // Unlike BaseData, option values here are plain ids, not Refs. Only active rows are
        // listed, in position order.
        getJdbcTemplate().query("select * from orgform where inactive=0 order by position",
                (RowCallbackHandler) rs -> formInput.addOption(rs.getInt("id"),rs.getString("title_ger")));

        // parent or cooperating organisation
        final SelectInput formHierarchy = new SelectInput("Die übergeordnete bzw. kooperierende Organisation ist ...",
                "orglbl_is_related_to_org").setSingleValue();

        // Joins relation rows, shown as "to -> from (type)", with plain organisation titles. Both
        // parts keep only titles containing "munich". One id can appear more than once, once per
        // relation and once alone; its first row in the order of the shown text gives the option.
        String sql = "select * from (SELECT o1.id as id, concat(o2.title, \" -> \", o1.title, \" (\", orgrtype.title, \")\") as txt FROM qknow_research.org_relation orgr\r\n" +
                "left join org o1 on orgr.org_from=o1.id\r\n" +
                "left join org o2 on orgr.org_to=o2.id\r\n" +
                "left join org_relationtype orgrtype on orgr.relationtype=orgrtype.id\r\n" +
                "where o1.title like \"%munich%\"\r\n" +
                "union \r\n" +
                "select o.id as id, o.title as txt from org o where title like \"%munich%\") as t\r\n" +
                "order by txt\r\n";

        Set<Integer> ids = new HashSet<>();
        getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            if (ids.add(rs.getInt("id"))) {
                formHierarchy.addOption(rs.getInt("id"), rs.getString("txt"));
            }
        });

        res.addGroup("orglbl_is_new_organization_of_form",formInput, formHierarchy);


        // The value is the fixed string "orglbl_unknown".
        res.addGroup("orglbl_unknown",
                new Constant("Unklar", "orglbl_unknown", "orglbl_unknown"));

        return res;
    }

}
