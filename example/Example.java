/*
 * Runs the driver's back end from the command line, timing each stage with named cost points. It
 * looks up the single SQL argument twice through the statement cache and reports whether both
 * lookups returned the same object. It then registers three field types for a "people" table and
 * prints values converted to those types. At the end it prints this thread's recorded points.
 */
import com.mongodb.jdbc.Coster;
import com.mongodb.jdbc.MongoMetadataPrepared;
import com.mongodb.jdbc.MongoSQLException;
import com.mongodb.jdbc.StatementCacheManager;

import net.sf.jsqlparser.statement.Statement;

/**
 * Uses the back-end classes as the driver does: parses and caches the SQL given as the argument,
 * converts values read for a table's fields, and prints this thread's cost points.
 */
public class Example {
    public static void main(String[] args) {
        // Exactly one argument is required, so a query with spaces must be passed as one quoted
        // argument. Exit code 2 marks a usage error, and exit code 1 marks a MongoSQLException
        // from the lookup.
        if (args.length != 1) {
            System.err.println("usage: Example <sql>");
            System.exit(2);
        }
        Coster coster = Coster.getInstance();
        // newPoint is called before any addPoint because, as CosterTest checks, points added
        // before newPoint on a thread are dropped.
        coster.newPoint();
        try {
            Statement first = StatementCacheManager.getInstance().getStatement(args[0]);
            coster.addPoint("parsed");
            // The same text is looked up again, so first == second tells whether the cache handed
            // back the stored Statement.
            Statement second = StatementCacheManager.getInstance().getStatement(args[0]);
            coster.addPoint("cached lookup");
            System.out.println("statement: " + first);
            System.out.println("second lookup returned the cached statement: " + (first == second));
        } catch (MongoSQLException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        MongoMetadataPrepared people = MongoMetadataPrepared.getInstance("people");
        people.setMetadata("age", Integer.class);
        people.setMetadata("active", Boolean.class);
        people.setMetadata("name", String.class);
        coster.addPoint("fields registered");
        // A Long read for an Integer field is narrowed by getValue, as in the test where 7L
        // becomes Integer 7.
        System.out.println("age 41L -> " + people.getValue("age", 41L));
        System.out.println("active \"1\" -> " + people.getValue("active", "1"));
        // An Integer read for a String field comes back as its text, as 12 becomes "12" in the
        // tests.
        System.out.println("name 7 -> " + people.getValue("name", 7));
        coster.addPoint("values converted");
        coster.print();
    }
}
