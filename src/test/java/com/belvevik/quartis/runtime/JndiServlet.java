/*
 * Answers GET /jndi by looking up the name parameter under java:comp/env in a new InitialContext
 * and printing the bound object's toString as the body. A failed lookup becomes a 404 whose
 * message is the exception text.
 */
package com.belvevik.quartis.runtime;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Packed by ServerIT into the test WAR: prints java:comp/env/<name>.
 */
@WebServlet("/jndi")
public class JndiServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // A missing name parameter concatenates as the literal text "null", so the lookup is
            // for java:comp/env/null.
            response.getWriter().print(new InitialContext().lookup("java:comp/env/" + request.getParameter("name")));
        } catch (NamingException ex) {
            response.sendError(404, ex.toString());
        }
    }
}
