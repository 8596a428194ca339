/*
 * An interface with no methods; its three constants hold shared implementation instances.
 */
package app.util2;

public interface Kind {


    Kind firstKind = new FirstKind();

    Kind secondKind = new SecondKind();

    Kind thirdKind = new ThirdKind();

}
