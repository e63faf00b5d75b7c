/*
 * Mutable holder, with Lombok constructor, getters and setters, that pairs a DevCenter layout with
 * a list of organization names. The nested records form a tree. A DevCenter groups upgrade and
 * migration cards, visualization cards and security recipes under a version number. Each recipe
 * card lists measures, each backed by a recipe, plus a fix recipe. Recipes and visualizations take
 * name/value options.
 */
package io.moderne.agent.devcenter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class DevCenterAndOrganizations {
    DevCenter devCenter;
    List<String> organizations;

    public record DevCenter(List<DevCenterRecipeCard> upgradesAndMigrations,
                            List<DevCenterVisualizationCard> visualizations,
                            List<DevCenterRecipe> security,
                            int version) {
    }

    public record DevCenterRecipeCard(String title,
                                      List<Measure> measures,
                                      DevCenterRecipe fix) {
    }

    public record DevCenterVisualizationCard(String visualizationId,
                                             List<Option> visualizationOptions) {
    }

    public record DevCenterRecipe(String name,
                                  String recipeId,
                                  List<Option> options) {

    }

    public record Measure(String name, DevCenterRecipe recipe) {
    }

    public record Option(String name, Object value) {
    }
}
