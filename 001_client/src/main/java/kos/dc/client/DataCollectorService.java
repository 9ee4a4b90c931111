package kos.dc.client;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import kos.dc.client.model.Answer;
import kos.dc.client.model.Context;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Question;
import kos.dc.client.model.QuestionBase;
import kos.dc.client.results.Result;
import kos.dc.client.results.ValidationResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Provides a Java interface version for all the DataCollector services
 */
public interface DataCollectorService {

  /**
   * Returns just the name of the implementation that is used.
   */
  String getServiceImpl();

  /**
   * Find all contexts of the user.
   * @param principal
   * @return the list of all contexts.
   */
  List<Context> findContexts(Principal principal);

  /**
   * Find a context by its id.
   * @param principal
   * @param id
   * @return the matching context or null if none matches
   */
  default Context findContext(Principal principal, ContextID id) {
    // Every call fetches all contexts of the principal again. Type is compared with equals and id
    // with ==. A null id, or a context with a null type, throws NullPointerException.
    return findContexts(principal).stream().filter(c -> c.getType().equals(id.getType()) && c.getId() == id.getId()).findFirst().orElse(null);
  }

  /**
   * Returns "QuestionBase" objects for all  questions that are from the provided context.
   * If the context ID is null, no context is passed to the service.
   * @param principal
   * @return the list of all questions
   */
  List<QuestionBase> findQuestions(Principal principal, ContextID id);

  /**
   * Returns a list of questions for which answers exist for the given principal.
   * @param principal
   * @param limit - the maximum number of questions to return;
   * @return a list of QuestionBase objects
   */
  List<QuestionBase> findAnsweredQuestions(Principal principal, int limit);

  /**
   * Finds a Question by it identifier.
   * @param principal
   * @param questionId
   * @return the found Question object (with answers if present) or null if no  such Question exists
   */
  Question findQuestion(Principal principal, int questionId);

  /**
   * Validates a potential answer but does not submit it to the Data Collector
   * @param principal
   * @param a
   * @return the validation results
   */
  ValidationResult validate(Principal principal, Answer a);

  /**
   * Posts a potential answer to the Data Collector
   * @param principal
   * @param a - the answer to be posted
   * @return the results from attempting to post the answer
   */
  Result post(Principal principal, Answer a);

  /**
   * Delete a previously posted answer by the current principal
   * @param qid
   */
  void deleteAnswerOfPrincipal(Principal principal, int qid);

  /**
   * Calls the REST Api of the DataStore.
   * @param storeName the name of the Datastore
   * @param term the query term
   * @param page the number of the current page
   * @param storeParams other params needed by the datastore
   * @return the DataStoreResults
   */
  DataStoreResults queryDataStore(String storeName, String term, int page, Map<String, String[]> storeParams);


  /**
   * Finds all Answer objects for a user for a particular Question
   * @param principal - the user owning the question
   * @param qid - the Question identifier
   * @return a possibly empty list of answers
   */
  List<Answer> findAnswers(Principal principal, int qid);

  /**
   * Return the HTML code for a widget.
   * @param principal
   * @param widgetName
   * @return HTML code as String
   */
  String getWidget(Principal principal, String widgetName);

  /**
   * A null or empty user name becomes "guest", so getName never returns an empty name for
   * principals made here.
   */
  static Principal fromUserName(String userName) {
    DCPrincipal res = new DCPrincipal();
    res.userName =  StringUtils.isEmpty(userName)? "guest" : userName;
    return  res;
  }

  /**
   * userName is set only by fromUserName. A DCPrincipal created directly returns null from
   * getName.
   */
  class DCPrincipal implements Principal {
    private String userName;
    @Override
    public String getName() {
      return userName;
    }
    @Override
    public String toString() {
      // The output lists the fields reflectively, for example
      // DataCollectorService.DCPrincipal[userName=guest].
      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  public static class DataCollectorException extends RuntimeException {
    private static final long serialVersionUID = -8075846429487224821L;
    /**
     * This defaults to "" so the one-argument constructor leaves a non-null detail. The
     * two-argument constructor stores whatever it is given.
     */
    private String detail = "";

    public DataCollectorException(String msg) {
       super(msg);
    }

    public DataCollectorException(String msg, String detail) {
      this(msg);
      this.detail = detail;
    }

    public String getDetail() {
      return detail;
    }
  }

  /**
   * This extends DataCollectorException so the client's catch blocks pass it through unchanged,
   * while callers can still catch access denial on its own.
   */
  public static class AuthenticationException extends DataCollectorException {
    private static final long serialVersionUID = -742650679647671478L;
    public AuthenticationException(String msg) {
      super(msg);
    }
  }

}
