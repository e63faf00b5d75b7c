/*
 * A single required flag saying whether admin data table access is blocked, with Lombok accessors
 * and constructors; Jackson writes repeated references to one instance as integer ids under
 * "@ref".
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class AdminConfiguration {
    /**
     * A boxed Boolean, so an absent value stays null and bean validation rejects it instead of it
     * silently becoming false.
     */
    @NotNull
    private Boolean blockAdminDataTableAccess;
}
