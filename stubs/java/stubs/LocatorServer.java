/*
 * Replacement for the store locator that the store finder (stores.storesView) asks, under /locator.
 * It reads the XML request of the xml_request parameter (an address line, or a latitude and a
 * longitude; the search radius and its unit), finds the stores of stubs/data/locator-stores.xml within
 * the radius, and answers their poi elements nearest first, each with _distance and _distanceuom.
 * For an address line, the stores whose city or postal code equals a comma-separated part of it, or
 * whose street holds that part, are the centres of the search.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LocatorServer {
    private LocatorServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/locator/lite", LocatorServer::lite);
    }

    private static void lite(HttpExchange exchange) throws IOException {
        String request = StubServer.params(exchange.getRequestURI().getRawQuery()).get("xml_request");
        try {
            String unit = tag(request, "radiusuom");
            double radius = Double.parseDouble(tag(request, "searchradius"));
            double earthRadius = "km".equalsIgnoreCase(unit) ? 6371.0 : 3958.8;
            Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(StubServer.data("locator-stores.xml").toFile());
            NodeList pois = data.getElementsByTagName("poi");

            List<double[]> centres = new ArrayList<double[]>();
            String addressLine = tag(request, "addressline");
            if (addressLine == null) {
                centres.add(new double[] {Double.parseDouble(tag(request, "latitude")),
                        Double.parseDouble(tag(request, "longitude"))});
            } else {
                for (int i = 0; i < pois.getLength(); i++) {
                    Element poi = (Element) pois.item(i);
                    if (matches(poi, addressLine)) {
                        centres.add(point(poi));
                    }
                }
            }

            List<Element> found = new ArrayList<Element>();
            List<Double> distances = new ArrayList<Double>();
            for (int i = 0; i < pois.getLength(); i++) {
                Element poi = (Element) pois.item(i);
                double distance = Double.MAX_VALUE;
                for (double[] centre : centres) {
                    distance = Math.min(distance, distance(centre, point(poi), earthRadius));
                }
                if (distance <= radius) {
                    int at = 0;
                    while (at < distances.size() && distances.get(at) <= distance) {
                        at++;
                    }
                    found.add(at, poi);
                    distances.add(at, distance);
                }
            }

            Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element collection = answer.createElement("collection");
            collection.setAttribute("count", String.valueOf(found.size()));
            answer.appendChild(answer.createElement("response")).appendChild(collection);
            for (int i = 0; i < found.size(); i++) {
                Element poi = (Element) collection.appendChild(answer.importNode(found.get(i), true));
                poi.appendChild(answer.createElement("_distance"))
                        .setTextContent(String.format(Locale.US, "%.2f", distances.get(i)));
                poi.appendChild(answer.createElement("_distanceuom")).setTextContent(unit);
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(answer), new StreamResult(out));
            StubServer.send(exchange, 200, "text/xml; charset=utf-8", out.toString());
        } catch (Exception e) {
            StubServer.send(exchange, 400, "text/plain", "bad locator request: " + e);
        }
    }

    /** The text of the first <name>...</name> in the request, with its XML escapes undone; null if absent. */
    private static String tag(String request, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(request);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    private static String field(Element poi, String name) {
        NodeList nodes = poi.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static boolean matches(Element poi, String addressLine) {
        for (String part : addressLine.toLowerCase(Locale.US).split(",")) {
            part = part.trim();
            if (!part.isEmpty() && (part.equalsIgnoreCase(field(poi, "city"))
                    || part.equalsIgnoreCase(field(poi, "postalcode"))
                    || field(poi, "address1").toLowerCase(Locale.US).contains(part))) {
                return true;
            }
        }
        return false;
    }

    private static double[] point(Element poi) {
        return new double[] {Double.parseDouble(field(poi, "latitude")),
                Double.parseDouble(field(poi, "longitude"))};
    }

    /** Great-circle (haversine) distance between two latitude/longitude points. */
    private static double distance(double[] a, double[] b, double earthRadius) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * earthRadius * Math.asin(Math.sqrt(h));
    }
}
