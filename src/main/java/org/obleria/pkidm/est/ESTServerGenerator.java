/*
 * Creates EST server subjects, casting the base result to ESTServer, so the type string must make
 * the base produce that class.
 */
package org.obleria.pkidm.est;

import org.obleria.pkidm.subject.SubjectGeneratorBase;

public class ESTServerGenerator extends SubjectGeneratorBase{

  public ESTServerGenerator(String type) {
    super(type);
  }

  @Override
  public ESTServer generate() {
    return (ESTServer) super.generate();
  }

}
