-- Small data set of the qknow tests, loaded after db/schema.sql
USE qknow_main;

INSERT INTO orgform (id, title, title_ger, color, inactive, position) VALUES
  (1, 'university', 'Universität', '#ff0000', 0, 1), (2, 'institute', 'Institut', '#00ff00', 0, 2), (3, 'old', 'Veraltet', '#000000', 1, 3);
INSERT INTO orglegal (id, title, inactive, position) VALUES (1, 'e.V.', 0, 2), (2, 'GmbH', 0, 1), (3, 'KG', 1, 3);
INSERT INTO org (id, title, full_name_ger, orgform) VALUES
  (1, 'LMU munich', 'Ludwig-Maximilians-Universität München', 1), (2, 'Uni Heidelberg', 'Universität Heidelberg', 1),
  (3, 'Institut X', 'Institut X', 2), (4, 'Zentrum munich', 'Zentrum München', 2);
INSERT INTO orglbl (id, title) VALUES (1, 'LMU'), (2, 'Inst. X'), (3, 'Zentrum Y');
INSERT INTO orglbl_org_relation (id, title) VALUES (1, 'alternative name');
INSERT INTO orglbl_org (org, orglbl) VALUES (1, 1), (3, 2);
INSERT INTO org_relationtype (id, code, title, title_long, example, reltype, position, autosave) VALUES
  (1, 'part_of', 'part of', 'ist Teil von', '(z.B. ein Institut einer Universität)', 'conclusion', 1, 1),
  (2, 'cooperation', 'cooperation', 'kooperiert mit', '(z.B. ein An-Institut)', 'conclusion', 2, 0);
INSERT INTO org_relation (org_from, org_to, relationtype) VALUES (3, 1, 1), (4, 1, 2);

INSERT INTO country (id, title) VALUES (1, 'Deutschland');
INSERT INTO city (id, title, east, ctry) VALUES (1, 'München', 0, 1);
INSERT INTO subject (id, title) VALUES (1, 'Physik');
INSERT INTO journal (id, title, subject) VALUES (1, 'Journal of Physics', 1);
INSERT INTO article (id, ut, title, year) VALUES (1, '000187188100001', 'Ein Artikel', 2010), (2, '000187188100002', 'Ein alter Artikel', 1990);
INSERT INTO article_issue (art, jour) VALUES (1, 1), (2, 1);
INSERT INTO article_city (art, orglbl, city) VALUES (1, 1, 1), (1, 2, 1), (2, 1, 1), (2, 2, 1);
INSERT INTO perspective_org (perspective, org, x, y) VALUES (1, 1, 0.5, 0.5), (1, 3, 1.0, 2.0);

INSERT INTO dc_user (id, name, team) VALUES (1, 'anna', 'Team A'), (2, 'ben', NULL);
INSERT INTO dc_context (id, original_type, original_id, title, priority) VALUES (1, 'org', 1, 'LMU munich', 5), (2, 'org', 2, 'Uni Heidelberg', 1);
INSERT INTO dc_question_type (id, title, question_template_class) VALUES
  (1, 'Basisdaten von ${orga}', 'BaseData'), (2, 'Ist ${orglbl} eine neue Organisation?', 'NewOrganization'),
  (3, 'Wie steht ${orglbl} zu ${orga}?', 'RelationshipType');
INSERT INTO dc_question (id, context_id, question_type_id, original_type, original_id, second_type, second_id, priority) VALUES
  (1, 1, 1, 'org', 1, NULL, NULL, 3), (2, 1, 2, 'org', 1, 'orglbl', 3, 2), (3, 1, 3, 'org', 1, 'orglbl', 3, 1),
  (4, 2, 1, 'org', 2, NULL, NULL, 1);
INSERT INTO dc_question_type_group (id, type_id, name) VALUES (1, 1, 'baseData');
INSERT INTO dc_question_type_field (id, group_id, name, title) VALUES (1, 1, 'org_fullname', 'Vollständiger Name (Deutsch)'), (2, 1, 'org_legal_form', 'Rechtsform');
INSERT INTO dc_answer (id, question_id, user_id, type_group_id, creation_date) VALUES (1, 4, 1, 1, '2020-01-01 10:00:00'), (2, 2, 2, 1, '2021-01-01 10:00:00');
INSERT INTO dc_answer_value (answer_id, field_id, value, type) VALUES (1, 1, 'Universität Heidelberg', NULL), (1, 2, '1', 'orglegal');
