/*
 * Builds client question objects from stored question records under the qknow profile. createBase
 * produces a QuestionBase with context, resolved title, priority and answerers. create also
 * instantiates the QuestionTemplate class named by the question's type and lets it supply field
 * groups. It then registers those groups and their input fields in the repository and builds a
 * full Question through the template's QuestionBuilder. Both paths use titleResolver for the
 * ${orga} and ${orglbl} placeholders and finishBuildQuestion for the answer references.
 */
package kos.dc.server.service.qknow.dc;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.server.service.utils.HTML;
import kos.dc.server.service.utils.HTMLInput;
import kos.dc.server.service.utils.QuestionBuilder;
import kos.dc.server.service.utils.Widget;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@Profile("qknow")
public class QuestionTemplateFactory {
    private static Logger logger = LogManager.getLogger();

    @Autowired
    DCRepository rep;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    ApplicationContext ctx;

    /// lädt DCQuestion mit gegebener id und erstellt daraus eine QuestionBase
    public QuestionBase createBase(int qid){
        DCQuestion q = rep.findQuestion(qid);
        return createBase(q);
    }

    /**
     * The context and type are loaded by the ids stored on the question, and the type's title is
     * run through the substitutor. For example, a type title "Does ${orga} know ${orglbl}?"
     * becomes that sentence with both values inserted as bold HTML.
     */
    public QuestionBase createBase(DCQuestion q){
        DCContext c = rep.findContext(q.getContextId());
        DCType type = rep.findType(q.getQuestionTypeId());

        StringSubstitutor titleResolver = titleResolver(q, c, type);

        QuestionBase res = new QuestionBase();
        res.setContext(new Context(c.getOriginalType(),c.getId(),c.getTitle()));
        res.setId(q.getId());
        res.setTitle(titleResolver.replace(type.getTitle()));
        res.setPriority(q.getPriority());
        finishBuildQuestion(q,res);
        return res;
    }

    /**
     * A name without a dot is taken relative to the templates package, so "Foo" loads
     * kos.dc.server.service.qknow.templates.Foo; a dotted name is used as a full class name. The
     * class needs a public no-argument constructor, and any reflection failure is rethrown as a
     * RuntimeException naming the class.
     */
    public QuestionTemplate createQuestionTemplate(DCType type){
        String clazzName = type.getQuestionTemplateClass();

        if (clazzName.indexOf(".") < 0){
            clazzName = "kos.dc.server.service.qknow.templates."+clazzName;
        }

        try {
            QuestionTemplate qt = (QuestionTemplate) Class.forName(clazzName).getConstructor().newInstance();
            qt.setQuestionTemplateFactory(this);
            return qt;
        } catch (Exception e) {
            throw new RuntimeException("Konnte QuestionTemplate "+clazzName+" nicht erstellen!",e);
        }
    }

    public Question create(Principal p, int qid) {
        logger.debug("questionId: " + qid);
        DCQuestion q = rep.findQuestion(qid);
        DCContext c = rep.findContext(q.getContextId());
        DCType type = rep.findType(q.getQuestionTypeId());

        try{
            QuestionTemplate qt = createQuestionTemplate(type);
           // The builder receives the same substitutor that createBase uses for titles, so both
           // see identical placeholder values.
           final QuestionBuilder qb = qt.init(qid).setStringSubstitutor(titleResolver(q, c, type));

            // Fields anlegen
            for (QuestionTemplate.FieldGroup option : qt.createOptions(q)) {
                // Groups with an option id are persisted: the type group and one field per
                // HTMLInput name are found or created. Each field's title is overwritten and saved
                // on every call. The builder then gets the group under the type group's database
                // id.
                if (StringUtils.isNotEmpty(option.getOptionId())){
                    DCTypeGroup typeOption = rep.findOrCreateTypeGroup(type, option.getOptionId());
                    for(HTML html : option){
                        if (html instanceof HTMLInput){
                            HTMLInput i = (HTMLInput) html;
                            DCField field = rep.findOrCreateField(typeOption, i.getName());
                            field.setTitle(i.getTitle());
                            rep.save(field);
                        }
                    }
                    qb.addGroup(typeOption.getId(), option.toArray(new HTML[]{}));
                } else {
                    // Only the first element is used, and it must be a Widget; a different element
                    // type, or an empty group, fails here and ends up in the RuntimeException
                    // below.
                    qb.addGroup((Widget) option.get(0));
                }
            }
            Question res = qb.build();
            finishBuildQuestion(q,res);
            return res;
        } catch (Exception e) {
            throw new RuntimeException("Konnte QuestionTemplate nicht erstellen!",e);
        }
    }

    private StringSubstitutor titleResolver(DCQuestion q, DCContext c, DCType type) {
        Map<String, String> vars = new HashMap<>();
        vars.put("orga", "<b class='text-nowrap'>'"+c.getTitle()+"'</b>");
        // The org label comes from the title value of the question's second entity; if that is
        // empty, the label shows "no title (type, id)" so the placeholder is never blank.
        String lbl = StringUtils.defaultIfEmpty(rep.findValue(q.getSecondType(), q.getSecondId(), "title"),"no title ("+q.getSecondType()+", "+q.getSecondId()+")");
        vars.put("orglbl", "<b class='text-nowrap'>'"+lbl+"'</b>");
        return new StringSubstitutor(vars);
    }

    private void finishBuildQuestion(DCQuestion q, QuestionBase result) {
        // answeredBy is only filled when the stored answer count is positive, which skips the
        // answer lookup for unanswered questions; each answer becomes a reference holding its user
        // name and creation date.
        if (q.getAnswerCount()>0) {
            result.setAnsweredBy(rep.findAnswers(q).stream().map(a->{
                Answer.AnswerRef ref = new Answer.AnswerRef();
                ref.setPrincipalName(a.getUserName());
                ref.setDate(a.getCreationDate());
                return ref;
            }).collect(Collectors.toList()));
        }
    }
}
