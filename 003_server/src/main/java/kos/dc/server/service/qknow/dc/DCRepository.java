/*
 * Runs plain SQL through JdbcTemplate on the dc_ tables and maps rows onto the DC beans by column
 * name. Three base queries add computed counts and the answering user's name, and the find methods
 * append where and order clauses to them. The find-or-create methods look a row up by its name key
 * and insert it if it is absent; save(Principal, Answer) uses them to store an answer and its
 * values in one transaction. Single-row queryForObject lookups throw when no row matches, except
 * in findAnswer, which returns null.
 */
package kos.dc.server.service.qknow.dc;

import java.security.Principal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kos.dc.client.model.Answer;
import kos.dc.client.model.ContextID;
import kos.dc.server.service.utils.Ref;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Zugriff auf die Tabellen des DataCollectors (dc_*).
 */
@Repository
@Profile("qknow")
public class DCRepository {

    /**
     * The correlated subquery counts answers over every question of the context, so a context
     * without answers still appears, with 0.
     */
    private static final String CONTEXT_SQL = "select c.*, (select count(*) from dc_answer a inner join dc_question q on a.question_id = q.id where q.context_id = c.id) as number_of_answers from dc_context c";
    private static final String QUESTION_SQL = "select q.*, (select count(*) from dc_answer a where a.question_id = q.id) as answer_count from dc_question q";
    /**
     * Inner join: an answer whose user_id has no dc_user row is not returned.
     */
    private static final String ANSWER_SQL = "select a.*, u.name as user_name from dc_answer a inner join dc_user u on a.user_id = u.id";

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<DCContext> findContexts() {
        return jdbcTemplate.query(CONTEXT_SQL + " order by c.priority desc, c.title", mapper(DCContext.class));
    }

    public DCContext findContext(int id) {
        // Throws EmptyResultDataAccessException when no context has this id.
        return jdbcTemplate.queryForObject(CONTEXT_SQL + " where c.id = ?", mapper(DCContext.class), id);
    }

    public List<Integer> findQuestionIds(Principal p, ContextID contextId) {
        // Both parts of the ContextID must match, and the principal is not used. Example:
        // priorities 5, 5, 1 with ids 9, 3, 2 give the order 3, 9, 2.
        return jdbcTemplate.queryForList("select q.id from dc_question q inner join dc_context c on q.context_id = c.id where c.id = ? and c.original_type = ? order by q.priority desc, q.id",
                Integer.class, contextId.getId(), contextId.getType());
    }

    /**
     * Die zuletzt vom Nutzer beantworteten Fragen, höchstens limit viele
     */
    public List<DCQuestion> findAnsweredQuestions(Principal p, int limit) {
        // The subquery takes the time of this user's latest answer to each question, and the outer
        // query sorts by it, newest first, then cuts to limit. Example: answers at 10:00 and 12:00
        // to question 4 and at 11:00 to question 7 give 4, 7.
        return jdbcTemplate.query(QUESTION_SQL + " inner join (select a.question_id, max(a.creation_date) as answered from dc_answer a inner join dc_user u on a.user_id = u.id where u.name = ? group by a.question_id) x on x.question_id = q.id order by x.answered desc limit ?",
                mapper(DCQuestion.class), p.getName(), limit);
    }

    public DCQuestion findQuestion(int id) {
        return jdbcTemplate.queryForObject(QUESTION_SQL + " where q.id = ?", mapper(DCQuestion.class), id);
    }

    public List<Integer> findOpenQuestionIds() {
        // Returns questions that no answer refers to at all, from any user.
        return jdbcTemplate.queryForList("select id from dc_question where id not in (select question_id from dc_answer)", Integer.class);
    }

    public DCType findType(int id) {
        return jdbcTemplate.queryForObject("select * from dc_question_type where id = ?", mapper(DCType.class), id);
    }

    public DCTypeGroup findOrCreateTypeGroup(DCType type, String name) {
        // The type group is looked up by type id and name first. A row is inserted only when
        // nothing matches, and then the row is read back in full by id.
        List<Integer> ids = jdbcTemplate.queryForList("select id from dc_question_type_group where type_id = ? and name = ?", Integer.class, type.getId(), name);
        // If several rows share type and name, ids.get(0) picks the first one returned.
        int id = ids.isEmpty() ? insert("dc_question_type_group", Map.of("type_id", type.getId(), "name", name)) : ids.get(0);
        return jdbcTemplate.queryForObject("select * from dc_question_type_group where id = ?", mapper(DCTypeGroup.class), id);
    }

    public DCField findOrCreateField(DCTypeGroup group, String name) {
        List<Integer> ids = jdbcTemplate.queryForList("select id from dc_question_type_field where group_id = ? and name = ?", Integer.class, group.getId(), name);
        int id = ids.isEmpty() ? insert("dc_question_type_field", Map.of("group_id", group.getId(), "name", name)) : ids.get(0);
        return jdbcTemplate.queryForObject("select * from dc_question_type_field where id = ?", mapper(DCField.class), id);
    }

    public void save(DCField field) {
        // Writes only the title; the group and name stay as stored.
        jdbcTemplate.update("update dc_question_type_field set title = ? where id = ?", field.getTitle(), field.getId());
    }

    public int findOrCreateUserId(String name) {
        List<Integer> ids = jdbcTemplate.queryForList("select id from dc_user where name = ?", Integer.class, name);
        // Returns the id of the user with this name, and inserts a row with only the name when
        // there is none.
        return ids.isEmpty() ? insert("dc_user", Map.of("name", name)) : ids.get(0);
    }

    /**
     * Speichert die Antwort mit ihren Werten. Ein Wert, der ein {@link Ref} ist, wird als id mit
     * der Tabelle als type gespeichert.
     */
    @Transactional
    public DCAnswer save(Principal p, Answer answer) {
        // The answer row is inserted first, so its generated id can serve as answer_id for each
        // value row; creation_date is the server's current time.
        int id = insert("dc_answer", Map.of("question_id", answer.getQuestionId(), "user_id", findOrCreateUserId(p.getName()),
                "type_group_id", answer.getGroupId(), "creation_date", new Date()));
        // A group with only the id set is enough, because findOrCreateField reads nothing else
        // from it.
        DCTypeGroup group = new DCTypeGroup();
        group.setId(answer.getGroupId());
        for (Answer.Values values : answer.getValues()) {
            // A field name seen for the first time in this group adds a field row.
            DCField field = findOrCreateField(group, values.getName());
            for (Answer.Value value : values.getValues()) {
                // When Ref.of returns null, the text is stored as given with a null type;
                // otherwise the referenced id and its table are stored.
                Ref ref = Ref.of(value.getValue());
                jdbcTemplate.update("insert into dc_answer_value (answer_id, field_id, value, type) values (?, ?, ?, ?)", id, field.getId(),
                        ref == null ? value.getValue() : String.valueOf(ref.getId()), ref == null ? null : ref.getTable());
            }
        }
        // Reads the answer back so that the result carries the joined userName.
        return findAnswer(id);
    }

    /**
     * @return die Antwort oder null, wenn es sie nicht gibt
     */
    public DCAnswer findAnswer(int id) {
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches; that case
            // becomes null here.
            return jdbcTemplate.queryForObject(ANSWER_SQL + " where a.id = ?", mapper(DCAnswer.class), id);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    public List<DCAnswer> findAnswers(DCQuestion q) {
        return jdbcTemplate.query(ANSWER_SQL + " where a.question_id = ? order by a.creation_date, a.id", mapper(DCAnswer.class), q.getId());
    }

    public List<Integer> findAnswerIds() {
        return jdbcTemplate.queryForList("select id from dc_answer order by id", Integer.class);
    }

    public Collection<DCAnswerValue> findValues(DCAnswer answer) {
        return jdbcTemplate.query("select * from dc_answer_value where answer_id = ? order by id", mapper(DCAnswerValue.class), answer.getId());
    }

    public List<Map<String, Object>> answersPerUser() {
        // The ten users with the most answers; equal counts are ordered by name.
        return jdbcTemplate.queryForList("select u.name as userName, count(*) as answerCount from dc_answer a inner join dc_user u on a.user_id = u.id group by u.name order by answerCount desc, u.name limit 10");
    }

    public List<Map<String, Object>> answersPerTeam() {
        // The same ranking per team. SQL groups all users with a null team into one row.
        return jdbcTemplate.queryForList("select u.team as team, count(*) as answerCount from dc_answer a inner join dc_user u on a.user_id = u.id group by u.team order by answerCount desc, u.team limit 10");
    }

    /**
     * @return den Wert der Spalte column in der Zeile id der Tabelle table, oder null, wenn es
     *         keine Tabelle oder Zeile gibt
     */
    public String findValue(String table, int id, String column) {
        // A null or empty table means the value is no reference, so there is nothing to look up.
        if (StringUtils.isEmpty(table)) {
            return null;
        }
        // Table and column become part of the statement text, because JDBC cannot bind
        // identifiers. queryForList returns an empty list for a missing row instead of throwing.
        List<String> values = jdbcTemplate.queryForList("select " + column + " from " + table + " where id = ?", String.class, id);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Maps the columns to the bean's properties; NULL gives 0 for an int property.
     */
    private static <T> BeanPropertyRowMapper<T> mapper(Class<T> type) {
        BeanPropertyRowMapper<T> res = new BeanPropertyRowMapper<>(type);
        // Without this setting, a NULL column for an int property would make the mapper throw.
        res.setPrimitivesDefaultedForNullValue(true);
        return res;
    }

    private int insert(String table, Map<String, Object> row) {
        // The database generates the id, which is returned. The map keys must be column names,
        // since only those columns are inserted.
        return new SimpleJdbcInsert(jdbcTemplate).withTableName(table).usingGeneratedKeyColumns("id").executeAndReturnKey(row).intValue();
    }
}
