/*
 * Serves the data-collector question and answer operations over HTTP by handing each request to
 * the injected DataCollectorService. Each handler turns the DC-User header into a Principal with
 * DataCollectorService.fromUserName, calls one service method and returns its result, mostly
 * wrapped in a response object. Most handlers catch any exception, log it and return a response
 * marked by initError, so the client gets the failure in the body instead of an error status. The
 * exceptions are deleteAnswerOfPrincipal and the datastore query, which have no catch, so their
 * exceptions reach Spring's own error handling.
 */
package kos.dc.server;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kos.dc.client.DataCollectorClient.AnswerResponse;
import kos.dc.client.DataCollectorClient.ContextResponse;
import kos.dc.client.DataCollectorClient.QuestionBaseResponse;
import kos.dc.client.DataCollectorClient.QuestionResponse;
import kos.dc.client.DataCollectorClient.StringResponse;
import kos.dc.client.DataCollectorClient.VoidResponse;
import kos.dc.client.DataCollectorService;
import kos.dc.client.model.Answer;
import kos.dc.client.model.ContextID;
import kos.dc.client.model.DataStoreResults;
import kos.dc.client.model.Question;
import kos.dc.client.results.Result;
import kos.dc.client.results.ValidationResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class QuestionServiceEndpoint {

	private Logger logger = LogManager.getLogger(QuestionServiceEndpoint.class);

	@Autowired
	Environment env;
	/**
	 * The single backend that every handler here delegates to.
	 */
	@Autowired
	DataCollectorService service;

	/**
	 * The returned String identifies the underlying implementation of DataCollectorService.
	 *
	 * @return the implementation identifier reported by the service
	 */
	@GetMapping(path = "/serviceImpl", produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public String serviceImpl() {
		return service.getServiceImpl();
	}

	@GetMapping(path = "/contexts", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody ContextResponse
	contexts(@RequestHeader(required = false, value = "DC-User") String user) {

		// The header is optional, so user may be null here and is passed to fromUserName as it is.
		Principal p = DataCollectorService.fromUserName(user);
		ContextResponse res = new ContextResponse();
		try {
			res.setContexts(service.findContexts(p));
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			// The failure goes into the returned ContextResponse, so the client still gets a
			// normal body with the error in it.
			res.initError(e);
		}
		return res;
	}

	/**
	 * Gets Questions for a context id or the questions which are inherent for the user.
	 *
	 * ATT: This method expects the context type name in the parameter "ctx.type"
	 *      and the context id in the parameter "ctx.id".
	 *
	 * @param user user name from the DC-User header
	 * @param contextType the name of the context type
	 * @param contextId the context id
	 * @return Returns the inherent or the questions for the given context
	 */
	@GetMapping(path = "/questions", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody QuestionBaseResponse
	questions(@RequestHeader(required = false, value = "DC-User") String user,
	                      @RequestParam(required = false, value = "ctx.type") String contextType,
	                      @RequestParam(required = false, value = "ctx.id") Integer contextId
	) {
		Principal p = DataCollectorService.fromUserName(user);
		QuestionBaseResponse res = new QuestionBaseResponse();
		try {
			ContextID ctxId = null;
			// A context is built only when both parts are given and the id is not zero. For
			// example, ctx.type=course with ctx.id=0 leaves ctxId null, and the service is then
			// asked without a context, which per the Javadoc yields the user's inherent questions.
			if (StringUtils.isNotEmpty(contextType) && contextId != null && contextId != 0) {
				ctxId = new ContextID(contextType, contextId);
			}
			res.setQuestions(service.findQuestions(p, ctxId));
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			res.initError(e);
		}
		return res;
	}

	/**
	 * This overloads the Java method name questions but has its own path. Because limit is a
	 * required int, a request without it is rejected by Spring before this method runs.
	 */
	@GetMapping(path = "/answeredQuestions", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody QuestionBaseResponse
	questions(@RequestHeader(required = false, value = "DC-User") String user,
	                      @RequestParam("limit") int limit) {
		Principal p = DataCollectorService.fromUserName(user);
		QuestionBaseResponse res = new QuestionBaseResponse();
		try {
			res.setQuestions(service.findAnsweredQuestions(p, limit));
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			res.initError(e);
		}
		return res;
	}

	@GetMapping(path = "/question", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody QuestionResponse question(@RequestHeader(required = false, value = "DC-User") String user,
	                                               @RequestParam("id") int questionId) {

		Principal p = DataCollectorService.fromUserName(user);
		QuestionResponse res = new QuestionResponse();
		try {
			Question q = service.findQuestion(p, questionId);
			// An unknown id gives a response with no question list set, not an error response.
			if (q != null) {
				res.setQuestions(Arrays.asList(q));
			}
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			res.initError(e);
		}
		return res;
	}

	/**
	 * This GET request deletes data. It has no try/catch, so a service failure is not turned into
	 * an error response. On success it returns an empty VoidResponse.
	 */
	@GetMapping(path = "/deleteAnswerOfPrincipal", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody
	VoidResponse deleteAnswerOfPrincipal(@RequestHeader(required = false, value = "DC-User") String user,
		@RequestParam("qid") int qid) {
		Principal p = DataCollectorService.fromUserName(user);
		service.deleteAnswerOfPrincipal(p, qid);
		return new VoidResponse();
	}

	@GetMapping(path = "/answers", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody AnswerResponse answers(@RequestHeader(required = false, value = "DC-User") String user,
	                                            @RequestParam("qid") int qid) {
		Principal p = DataCollectorService.fromUserName(user);
		AnswerResponse res = new AnswerResponse();
		try {
			res.setAnswers(service.findAnswers(p, qid));
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			res.initError(e);
		}
		return res;
	}

	@GetMapping(path = "/getWidget", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody StringResponse getWidget(@RequestHeader(required = false, value = "DC-User") String user,
	                                                        @RequestParam("name") String name) {
		Principal p = DataCollectorService.fromUserName(user);
		StringResponse res = new StringResponse();
		try {
			// Looks up a widget by the name parameter and returns its string form. Failures are
			// logged with a widget-specific message.
			res.setString(service.getWidget(p, name));
		} catch (Exception e) {
			logger.error("Konnte Widget nicht erstellen!", e);
			res.initError(e);
		}
		return res;
	}

	/**
	 * Unlike the GET handlers, this one requires the DC-User header, so a request without it is
	 * rejected before this method runs.
	 */
	@PostMapping(path = "/validate", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody
	ValidationResult validate(@RequestHeader("DC-User") String user,
	                                  @RequestBody Answer answer) {
		Principal p = DataCollectorService.fromUserName(user);
		try {
			return service.validate(p, answer);
		} catch (Exception e) {
			logger.error("Konnte Service nicht ausführen!", e);
			// A fresh ValidationResult stands in for the service's result so the caller always
			// receives the same type.
			ValidationResult error = new ValidationResult();
			error.initError(e);
			return error;
		}
	}

	@PostMapping(path = "/post", produces = MediaType.APPLICATION_XML_VALUE)
	public @ResponseBody
	Result post(@RequestHeader("DC-User") String user, @RequestBody Answer answer) {
		Principal p = DataCollectorService.fromUserName(user);
		try {
			Result res = service.post(p, answer);
			// Every post result is logged at info level through its toString.
			logger.info("result: " + res);
			return res;
		} catch (Exception e) {
			logger.error("Konnte Post nicht ausführen!", e);
			Result error = new Result();
			error.initError(e);
			return error;
		}
	}

	/**
	 * Queries the data store through the service.
	 * <p>
	 * All parameters prefixed with 'store-' are passed on to the service as store parameters.
	 * 
	 * @param store
	 *            name of store
	 * @param term
	 *            query term
	 * @param page
	 *            which results should be fetched
	 * @return {@link DataStoreResults}
	 */
	// @formatter:off
	@CrossOrigin
	@GetMapping(path = "/datastore", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody DataStoreResults data(
		@RequestParam String store,
		@RequestParam String term,
		@RequestParam(required = false, defaultValue = "1") int page,
		HttpServletRequest req) {
		// @formatter:on

		// collect all parameter with a "store-" prefix:
		Map<String,String[]> storeParams = req.getParameterMap().entrySet().stream().
			filter(e -> e.getKey().startsWith("store-")).
			collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));

		// Query the current / targeted store by the datastore endpoints service
		return service.queryDataStore(store,term,page,storeParams);
	}
}
