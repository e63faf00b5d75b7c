/*
 * Holds file paths for building organizations from files: a repository CSV path, plus optional
 * id-mapping, commit-options and dev-center paths. With the identity annotation, Jackson writes a
 * repeated instance as an integer "@ref" id.
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationFileConfiguration {
    private String reposCsvPath;
    private @Nullable String idMappingPath;
    private @Nullable String commitOptionsPath;
    private @Nullable String devCenterPath;
}
