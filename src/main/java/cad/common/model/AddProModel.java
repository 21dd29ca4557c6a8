/*
 * Wraps a list of ContactsModel entries in a Serializable holder; serializing it succeeds only if
 * those elements are serializable too.
 */
package cad.common.model;

import java.io.Serializable;
import java.util.List;

public class AddProModel implements Serializable {
    public List<ContactsModel> list;
}
