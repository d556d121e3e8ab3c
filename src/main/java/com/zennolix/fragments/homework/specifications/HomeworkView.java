/*
 * Contract a homework screen implements to supply its specifications and to create homework from a
 * chosen one.
 */
package com.zennolix.fragments.homework.specifications;

import com.zennolix.models.Specification;

import java.util.ArrayList;

public interface HomeworkView {
    ArrayList<Specification> getSpecifications();
    void createHomework(Specification specification);
}
