/*
 * Redirects requests for the root path to the static index.html page.
 */
package kos.dc.server;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class RootController {
    @RequestMapping("/")
    public RedirectView welcome(RedirectAttributes attributes) {
        // "/" -> "/index.html"
        return new RedirectView("/index.html");
    }
}
