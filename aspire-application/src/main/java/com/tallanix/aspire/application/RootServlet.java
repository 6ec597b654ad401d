package com.tallanix.aspire.application;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Root servlet: redirects to the administration page, or shows a 404 page for any other path
 */
public class RootServlet extends HttpServlet {
	private static final long serialVersionUID = -4651237813717782804L;
	static final String ADMIN_URL = "/aspire/files/admin/servers.html";
	static final String DEBUG_URL = "/aspire";
	
	
    public void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        // POST is answered exactly like GET.
        doGet(req,rsp);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        // A null, empty or "/" path redirects to the administration page; any other path gets the
        // 404 page. The HTTP service maps the alias "/" as the default servlet, which gets the
        // whole path as the servlet path and no path info.
        String path = req.getPathInfo()!=null ? req.getPathInfo() : req.getServletPath();
        if(path==null || path.equals("") || path.equals("/")) {
            rsp.sendRedirect(ADMIN_URL);
        } else {
            rsp.setContentType("text/html");
            // Status and content type are set before getWriter is used, so they apply to the
            // response.
            rsp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            
            String msg = "<html>";
            msg += "<head>";
            msg += "<title>Aspire from Example Vendor: Error 404</title>";
            msg += "</head>";
            msg += "<body>";
            msg += "<table border=\"0\" cellpadding=\"5\" width=\"800px\">";
            msg += "<tr>";
            msg += "<td width=\"10%\">";
            msg += "<a href=\"http://www.vendor.example\"><img border=\"0\" src=\"/aspire/files/SearchTechLogo300pix.jpg\"/></a>";
            msg += "</td>";
            msg += "<td>";
            msg += "&nbsp;";
            msg += "</td>";
            msg += "<td width=\"10%\">";
        	msg += "<a href=\"" + DEBUG_URL + "\"><img border=\"0\" src=\"/aspire/files/AspireLogo300pix.jpg\"/></a>";
            msg += "</td>";
            msg += "</tr>";
        	msg += "<tr>";
        	msg += "<td colspan=\"3\" align=\"center\">";
        	// The path comes from the request and is echoed into the page, so it is escaped first.
        	// It is non-null in this branch.
        	msg += "<h2>Error 404</h2><h3>Page not found: "+escapeHtml(path)+"</h3>";
        	msg += "</td>";
        	msg += "</tr>";
            msg += "<tr>";
            msg += "<td align=\"left\">";
        	msg += "<a href=\"" + ADMIN_URL + "\">Aspire Administration</a>";
            msg += "&nbsp;";
            msg += "<td align=\"center\">";
        	msg += "<a href=\"" + DEBUG_URL + "\">Debug console</a>";
            msg += "&nbsp;";
            msg += "</td>";
            msg += "<td align=\"right\">";
        	msg += "<a href=\"/osgi\">OSGI</a>";
            msg += "</td>";
            msg += "</tr>";
            msg += "</body>";
            msg += "</table>";
            msg += "</html>";
            rsp.getWriter().println(msg);
        }
    }

    // Escapes text so it can be embedded in HTML without being interpreted as markup
    private static String escapeHtml(String text) {
        // Five characters become entities and all others are copied unchanged: <a&b> becomes
        // &lt;a&amp;b&gt;. A null argument throws.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
