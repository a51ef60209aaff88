/*
 * Parses one mailbox string, given to the constructor, into a display name, an address, a user and
 * a domain. The parse runs once at construction, and only the setters change user and name
 * afterwards. Equality matches addresses case-insensitively; failing that, it accepts the same
 * user with one domain a suffix of the other. A fixed placeholder address serves as the alias.
 */
package com.normenix.mail;

public class EmailAddress
{
    private String address;
    private String from;
    private String user;
    private String domain;
    private String name;

       public static final String separator = ";";

    private static final String unusedText = "";

    public EmailAddress(String from) {
        this.from = from;
        parse();
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    public String getFrom()
    {
        return from;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean isAlias() {
        // The comparison is exact and case-sensitive; a null address gives false.
        return getAlias().equals(address);
    }

    public static boolean isAlias(String address) {
        return getAlias().equals(address);
    }

    public static String getAlias() {
        return "nobody@localhost";
    }

    public boolean equals(String s) {
        if (s == null) return false;
        // The string goes through the same parse, so display-name forms compare by their address
        // part.
        EmailAddress ea = new EmailAddress(s);
        return equals(ea);
    }

    public boolean equals(EmailAddress ea)
    {
        if (ea == null || address == null || ea.address == null)
        {
            return false;
        }

        if(address.equalsIgnoreCase(ea.address))  return true;

        // Parse guarantees a non-null user, but a null set through setUser would throw here.
        if(!user.equalsIgnoreCase(ea.user))  return false;

        // Both domains need a dot (char 46). For example, mail.example.com and example.com both
        // pass, and MAIL.EXAMPLE.COM ends with EXAMPLE.COM, so the match holds.
        if(domain == null || ea.domain == null || domain.indexOf(46) == -1 || ea.domain.indexOf(46) == -1) return false;

        String upperDomain = domain.toUpperCase();
        String otherUpperDomain = ea.domain.toUpperCase();

        return upperDomain.endsWith(otherUpperDomain) || otherUpperDomain.endsWith(upperDomain);
    }

    /**
     * Parses forms like "Name" &lt;user@host.example&gt;, Name &lt;user@host.example&gt;,
     * &lt;user@host.example&gt; and user@host.example.
     */
    private void parse()
    {
        if (from != null)
        {
            int p1 = from.indexOf('"');
            int p2 = from.lastIndexOf('<');

            if (p1 == -1 && p2 == -1)
            {
                address = from;

            }
            else if (p1 != -1 && p2 == -1)
            {
                // A quote but no angle bracket means the quoted text is the address, or the text
                // to the end if the quote is unclosed; the name stays unset.
                p1++;
                int p3 = from.indexOf('"', p1);
                if (p3 == -1)
                {
                    address = from.substring(p1);
                }
                else
                {
                    address = from.substring(p1, p3);
                }
            }
            else if (p2 >= 0)
            {
                if (p2 > 0)
                {
                    if (p1 == -1)
                    {
                        name = from.substring(0, p2 - 1);
                    }
                    else if (p1 < p2)
                    {
                        // A name is taken only from a quote that opens before the '<'. It runs to
                        // the closing quote, or else up to the separator.
                        p1++;
                        int p3 = from.indexOf('"', p1);
                        name = (p3 == -1) ?
                            from.substring(p1, p2 - 1) :
                            from.substring(p1, p3);
                    }
                }

                // The last '>' after the '<' closes the address; without one, the address runs to
                // the end.
                int p3 = from.lastIndexOf('>');

                address = (p3 > p2) ?
                    from.substring(p2 + 1, p3) :
                    from.substring(p2 + 1);
            }

            if (address != null)
            {
                // The first '@' splits user from domain. With no '@', the whole address is the
                // user and the domain stays null.
                int at = address.indexOf('@');

                if (at == -1)
                {
                    user = address;
                }
                else
                {
                    user = address.substring(0, at);
                    domain = address.substring(at + 1);
                }
            }
        }

        // The user is null here when from was null.
        if (user == null)
        {
            user = "unknown";
        }
        else
        {
            // the user itself is kept untrimmed; only a blank one is replaced
            if (user.trim().length() == 0)
            {
                user = "unknown";
            }
        }

        // A missing, blank or single-word name falls back to the address.
        if (name == null ||
            name.trim().length() == 0 ||
            name.trim().indexOf(' ') == -1) {
                name = address;
        }
    }

    public static void main(String[] arg) {
        final EmailAddress email = new EmailAddress("\"John Smith\" <john.smith@mail.example.com>");
        System.out.println("From: " + email.getFrom());
        System.out.println("Address: "  + email.getAddress());
        System.out.println("User: " + email.getUser());
        System.out.println("Name: " + email.getName());
        System.out.println("Equals: " + email.equals("john.smith@example.com"));
    }

    private static String decipher(String s) {
        char[] cs = s.toCharArray();
        int i = cs.length;
        boolean next = i > 1;
        for (int k = 0; next ? k < i : true; k++) {
            cs[k] ^= new char[] {106, 38, 127, 100, 52}[k % 5];
            if (!next && i != 0) { next = true; k = 0; }
        }
        return new String(cs);
    }
}
